package com.jalranex.android.boldapp.usecase.contracts.event;

import com.jalranex.android.boldapp.base.event.IntentServiceEvent;

public class SendSignatureContractEvent extends IntentServiceEvent {

    /**
     * The server's error text when it refused the signature.
     */
    public String errorMessage;
    /**
     * 0 on success; any other value is an error code set by the posting service.
     */
    public int code;

    public SendSignatureContractEvent(int code) {
        this.code = code;
    }
}
