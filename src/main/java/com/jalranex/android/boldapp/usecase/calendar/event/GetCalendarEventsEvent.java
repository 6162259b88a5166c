/*
 * Carries the result of loading calendar events: a status code and string-keyed lists of
 * CalendarEvent, plus the inherited exception on failure.
 */
package com.jalranex.android.boldapp.usecase.calendar.event;

import com.jalranex.android.boldapp.base.event.IntentServiceEvent;
import com.jalranex.boldapp.api.bean.calendar.CalendarEvent;

import java.util.HashMap;
import java.util.List;

public class GetCalendarEventsEvent extends IntentServiceEvent {

    public HashMap<String, List<CalendarEvent>> map;
    public int code;

    public GetCalendarEventsEvent(int code) {
        this.code = code;
    }
}
