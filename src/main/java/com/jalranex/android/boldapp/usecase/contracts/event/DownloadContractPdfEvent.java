package com.jalranex.android.boldapp.usecase.contracts.event;

import com.jalranex.android.boldapp.base.event.IntentServiceEvent;

public class DownloadContractPdfEvent extends IntentServiceEvent {

    /**
     * Path of the downloaded PDF file, set on success.
     */
    public String path;
    /**
     * 0 on success; any other value is an error code set by the posting service.
     */
    public int code;

    public DownloadContractPdfEvent(int code) {
        this.code = code;
    }
}
