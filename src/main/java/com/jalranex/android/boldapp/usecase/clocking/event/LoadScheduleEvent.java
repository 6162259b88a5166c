package com.jalranex.android.boldapp.usecase.clocking.event;

import com.jalranex.android.boldapp.base.event.IntentServiceEvent;
import com.jalranex.boldapp.api.bean.clockings.Schedule;

public class LoadScheduleEvent extends IntentServiceEvent {

    /**
     * Null when code is 9 (no refresh was due): listeners use ScheduleCache then.
     */
    public Schedule schedule;
    /**
     * 0 on success; any other value is an error code set by the posting service.
     */
    public int code;


    public LoadScheduleEvent(int resultCode) {
        this.code = resultCode;
    }

}
