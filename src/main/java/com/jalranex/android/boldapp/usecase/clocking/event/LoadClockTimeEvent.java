package com.jalranex.android.boldapp.usecase.clocking.event;

import com.jalranex.android.boldapp.base.event.IntentServiceEvent;

public class LoadClockTimeEvent extends IntentServiceEvent {

    /**
     * The server clock time, as the server returned it.
     */
    public String clockTime;
    /**
     * 0 on success; any other value is an error code set by the posting service.
     */
    public int code;


    public LoadClockTimeEvent(int resultCode) {
        this.code = resultCode;
    }

}
