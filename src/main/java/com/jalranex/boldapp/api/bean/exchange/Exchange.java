package com.jalranex.boldapp.api.bean.exchange;

/**
 * A shift exchange request (status 0: pending, 1: denied, 2: accepted; dates ISO).
 */
public class Exchange {
    private int ID;
    private int status;
    private String secondEmployee;
    private int interchangeWithReturn;
    private String iniDirect;
    private String endDirect;
    private String iniInvers;
    private String endInvers;
    private String observations;

    public Exchange() {
    }

    public int getID() {
        return ID;
    }

    public void setID(int ID) {
        this.ID = ID;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getSecondEmployee() {
        return secondEmployee;
    }

    public void setSecondEmployee(String secondEmployee) {
        this.secondEmployee = secondEmployee;
    }

    public int getInterchangeWithReturn() {
        return interchangeWithReturn;
    }

    public void setInterchangeWithReturn(int interchangeWithReturn) {
        this.interchangeWithReturn = interchangeWithReturn;
    }

    public String getIniDirect() {
        return iniDirect;
    }

    public void setIniDirect(String iniDirect) {
        this.iniDirect = iniDirect;
    }

    public String getEndDirect() {
        return endDirect;
    }

    public void setEndDirect(String endDirect) {
        this.endDirect = endDirect;
    }

    public String getIniInvers() {
        return iniInvers;
    }

    public void setIniInvers(String iniInvers) {
        this.iniInvers = iniInvers;
    }

    public String getEndInvers() {
        return endInvers;
    }

    public void setEndInvers(String endInvers) {
        this.endInvers = endInvers;
    }

    public String getObservations() {
        return observations;
    }

    public void setObservations(String observations) {
        this.observations = observations;
    }
}
