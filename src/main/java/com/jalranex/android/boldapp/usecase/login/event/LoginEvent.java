/*
 * Holds only an integer result code, set when the event is built.
 */
package com.jalranex.android.boldapp.usecase.login.event;

import com.jalranex.android.boldapp.base.event.IntentServiceEvent;

public class LoginEvent extends IntentServiceEvent {

    public int code;

    public LoginEvent(int code) {
        this.code = code;
    }
}
