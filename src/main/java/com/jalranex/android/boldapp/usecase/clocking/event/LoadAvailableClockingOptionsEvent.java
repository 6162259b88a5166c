/*
 * Carries the clocking options a background task loaded, with its status code; the inherited
 * exception field holds a failure's cause.
 */
package com.jalranex.android.boldapp.usecase.clocking.event;

import com.jalranex.android.boldapp.base.event.IntentServiceEvent;
import com.jalranex.boldapp.api.bean.clockings.ClockingOptionList;

public class LoadAvailableClockingOptionsEvent extends IntentServiceEvent {

    public ClockingOptionList clockingOptionList;
    public int code;


    public LoadAvailableClockingOptionsEvent(int resultCode) {
        this.code = resultCode;
    }

}
