package com.jalranex.boldapp.api.bean.contracts;

/**
 * A contract of the worker (dates ISO), with the state of its PDF and signature.
 */
public class Contract {
    private int id;
    private String dateStart;
    private String dateEnd;
    private boolean documentReadyToDownload;
    private boolean signaturePending;

    public int getId() {
        return id;
    }

    public String getDateStart() {
        return dateStart;
    }

    public String getDateEnd() {
        return dateEnd;
    }

    public boolean isDocumentReadyToDownload() {
        return documentReadyToDownload;
    }

    public boolean isSignaturePending() {
        return signaturePending;
    }
}
