package com.jalranex.android.boldapp.usecase.profile.event;

import com.jalranex.android.boldapp.base.event.IntentServiceEvent;
import com.google.gson.JsonElement;

/**
 * Result of LoadPersonalDataIntentService.
 */
public class LoadPersonalDataEvent extends IntentServiceEvent {

    /**
     * The user's personal data as the server sent it.
     */
    public JsonElement personalData;

    /**
     * 0 on success; any other value is an error code set by the posting service.
     */
    public int code;

    public LoadPersonalDataEvent(int resultCode) {
        this.code = resultCode;
    }

}
