/*
 * Holds the outcome of a menu options check: a result code, 0 on success, plus the clocking and
 * exchange flags.
 */
package com.jalranex.android.boldapp.usecase.clocking.event;

import com.jalranex.android.boldapp.base.event.IntentServiceEvent;

public class IsMenuOptionsEvent extends IntentServiceEvent {

    public boolean isEnabledClockings;
    public boolean isEnabledExchanges;
    public int code;


    public IsMenuOptionsEvent(int resultCode){
        this.code = resultCode;
    }

}
