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

    public Contract() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getDateStart() {
        return dateStart;
    }

    public void setDateStart(String dateStart) {
        this.dateStart = dateStart;
    }

    public String getDateEnd() {
        return dateEnd;
    }

    public void setDateEnd(String dateEnd) {
        this.dateEnd = dateEnd;
    }

    public boolean isDocumentReadyToDownload() {
        return documentReadyToDownload;
    }

    public void setDocumentReadyToDownload(boolean documentReadyToDownload) {
        this.documentReadyToDownload = documentReadyToDownload;
    }

    public boolean isSignaturePending() {
        return signaturePending;
    }

    public void setSignaturePending(boolean signaturePending) {
        this.signaturePending = signaturePending;
    }
}
