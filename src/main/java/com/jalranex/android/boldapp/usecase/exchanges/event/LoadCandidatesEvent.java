package com.jalranex.android.boldapp.usecase.exchanges.event;

import com.jalranex.android.boldapp.base.event.IntentServiceEvent;
import com.google.gson.JsonArray;

/**
 * Result of LoadCandidatesIntentService.
 */
public class LoadCandidatesEvent extends IntentServiceEvent {

    /**
     * Workers that may take the exchange, each an object with "ID" and "name".
     */
    public JsonArray candidates;

    /**
     * 0 on success; any other value is an error code set by the posting service.
     */
    public int code;

    public LoadCandidatesEvent(int resultCode) {
        this.code = resultCode;
    }

}
