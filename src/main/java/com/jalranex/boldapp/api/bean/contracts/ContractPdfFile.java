package com.jalranex.boldapp.api.bean.contracts;

/**
 * Names of a contract PDF made by the server: temporary name to download and name to save as.
 */
public class ContractPdfFile {
    private String tempFileName;
    private String targetFileName;

    public String getTempFileName() {
        return tempFileName;
    }

    public String getTargetFileName() {
        return targetFileName;
    }
}
