package com.jalranex.android.boldapp.usecase.exchanges.event;

import com.jalranex.android.boldapp.base.event.IntentServiceEvent;
import com.google.gson.JsonElement;

/**
 * Result of LoadExchangeConfigIntentService.
 */
public class LoadExchangeConfigEvent extends IntentServiceEvent {

    /**
     * The server's exchanges working mode, as it was sent.
     */
    public JsonElement config;

    /**
     * 0 on success; any other value is an error code set by the posting service.
     */
    public int code;

    public LoadExchangeConfigEvent(int resultCode) {
        this.code = resultCode;
    }

}
