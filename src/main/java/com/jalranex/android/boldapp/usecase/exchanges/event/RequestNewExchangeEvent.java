package com.jalranex.android.boldapp.usecase.exchanges.event;

import com.jalranex.android.boldapp.base.event.IntentServiceEvent;

/**
 * Result of RequestNewExchangeIntentService.
 */
public class RequestNewExchangeEvent extends IntentServiceEvent {

    /**
     * The server's raw reply; an empty object when the request failed.
     */
    public String response;

    /**
     * 0 on success; any other value is an error code set by the posting service.
     */
    public int code;

    public RequestNewExchangeEvent(int resultCode) {
        this.code = resultCode;
    }

}
