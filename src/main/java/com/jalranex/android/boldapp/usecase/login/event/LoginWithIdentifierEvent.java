package com.jalranex.android.boldapp.usecase.login.event;

import com.jalranex.android.boldapp.base.event.IntentServiceEvent;

public class LoginWithIdentifierEvent extends IntentServiceEvent {

    /**
     * The client's password recovery link from its configuration; null when none was read.
     */
    public String urlPWDRecovery;
    /**
     * 0 on success; any other value is an error code set by the posting service.
     */
    public int code;

    public LoginWithIdentifierEvent(int code) {
        this.code = code;
    }

    public LoginWithIdentifierEvent(int code, String urlPWDRecovery) {
        this.code = code;
        this.urlPWDRecovery = urlPWDRecovery;
    }
}
