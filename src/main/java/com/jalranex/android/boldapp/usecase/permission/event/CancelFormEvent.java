package com.jalranex.android.boldapp.usecase.permission.event;

import com.jalranex.android.boldapp.base.event.IntentServiceEvent;

/**
 * Result of CancelFormIntentService.
 */
public class CancelFormEvent extends IntentServiceEvent {

    /**
     * The server's raw reply; an empty object when the request failed.
     */
    public String response;

    /**
     * 0 on success; any other value is an error code set by the posting service.
     */
    public int code;

    public CancelFormEvent(int resultCode) {
        this.code = resultCode;
    }

}
