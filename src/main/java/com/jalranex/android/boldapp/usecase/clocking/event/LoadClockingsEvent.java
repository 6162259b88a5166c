/*
 * Carries a loaded ClockingList with its status code; on failure the inherited exception field can
 * hold the cause.
 */
package com.jalranex.android.boldapp.usecase.clocking.event;

import com.jalranex.android.boldapp.base.event.IntentServiceEvent;
import com.jalranex.boldapp.api.bean.clockings.ClockingList;

public class LoadClockingsEvent extends IntentServiceEvent {

    public ClockingList clockingList;
    public int code;


    public LoadClockingsEvent(int resultCode) {
        this.code = resultCode;
    }

}
