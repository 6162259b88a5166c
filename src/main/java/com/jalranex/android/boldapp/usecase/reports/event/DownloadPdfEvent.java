/*
 * Carries an integer result code, given to the constructor, alongside the exception field
 * inherited from IntentServiceEvent.
 */
package com.jalranex.android.boldapp.usecase.reports.event;

import com.jalranex.android.boldapp.base.event.IntentServiceEvent;

public class DownloadPdfEvent extends IntentServiceEvent {

    public int code;

    public DownloadPdfEvent(int code) {
        this.code = code;
    }
}
