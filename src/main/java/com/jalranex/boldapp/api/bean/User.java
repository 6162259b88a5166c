package com.jalranex.boldapp.api.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.jalranex.boldapp.api.bean.alternativeworkers.AlternativeWorker;

import java.util.List;

/**
 * The logged user and its session, as the server returns it on login. It goes back to the server
 * as "sessionInfo" in every request body; the password and the changed-session flag stay on the
 * device.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class User {
    private String user;
    private String fullName;
    private String session;
    private int workerID;
    private String workerName;
    private String versionNumber;
    private String showVersion;
    private List<AlternativeWorker> alternativeWorkersList;

    @JsonIgnore
    private String password;
    @JsonIgnore
    private boolean hasChangedSession;

    public String getUser() {
        return user;
    }

    public String getFullName() {
        return fullName;
    }

    public String getSession() {
        return session;
    }

    public int getWorkerID() {
        return workerID;
    }

    public String getWorkerName() {
        return workerName;
    }

    public String getVersionNumber() {
        return versionNumber;
    }

    public String getShowVersion() {
        return showVersion;
    }

    public List<AlternativeWorker> getAlternativeWorkersList() {
        return alternativeWorkersList;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public boolean hasChangedSession() {
        return hasChangedSession;
    }

    public void setHasChangedSession(boolean hasChangedSession) {
        this.hasChangedSession = hasChangedSession;
    }
}
