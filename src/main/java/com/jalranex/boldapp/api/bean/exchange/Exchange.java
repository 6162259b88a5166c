/*
 * Holds one exchange request as read from the server. status is a plain int, and nothing here
 * limits it to the three documented codes.
 */
package com.jalranex.boldapp.api.bean.exchange;

/**
 * A shift exchange request (status 0: pending, 1: denied, 2: accepted; dates ISO).
 */
public class Exchange {
    private int ID;
    private int status;
    private String secondEmployee;
    private int interchangeWithReturn;
    /**
     * The Direct and Invers dates are kept as text, so comparing or sorting them means parsing
     * them first, for example with Joda's ISO parsers.
     */
    private String iniDirect;
    private String endDirect;
    private String iniInvers;
    private String endInvers;
    private String observations;

    public int getID() {
        return ID;
    }

    public int getStatus() {
        return status;
    }

    public String getSecondEmployee() {
        return secondEmployee;
    }

    public int getInterchangeWithReturn() {
        return interchangeWithReturn;
    }

    public String getIniDirect() {
        return iniDirect;
    }

    public String getEndDirect() {
        return endDirect;
    }

    public String getIniInvers() {
        return iniInvers;
    }

    public String getEndInvers() {
        return endInvers;
    }

    public String getObservations() {
        return observations;
    }
}
