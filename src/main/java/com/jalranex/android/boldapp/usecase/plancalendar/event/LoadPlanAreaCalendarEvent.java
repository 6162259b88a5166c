package com.jalranex.android.boldapp.usecase.plancalendar.event;

import com.jalranex.android.boldapp.base.event.IntentServiceEvent;
import com.google.gson.JsonElement;

/**
 * Result of LoadPlanAreaCalendarIntentService.
 */
public class LoadPlanAreaCalendarEvent extends IntentServiceEvent {

    /**
     * The plan area's calendar entries as the server sent them.
     */
    public JsonElement calendar;

    /**
     * 0 on success; any other value is an error code set by the posting service.
     */
    public int code;

    public LoadPlanAreaCalendarEvent(int resultCode) {
        this.code = resultCode;
    }

}
