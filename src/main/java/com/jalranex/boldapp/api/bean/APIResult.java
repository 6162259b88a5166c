package com.jalranex.boldapp.api.bean;

/**
 * Result of a call to the server: the raw reply text and the user whose session made it (a new
 * session when the call had to log in again).
 */
public class APIResult {
    private User user;
    private String stringResult;

    public APIResult(User user) {
        this.user = user;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public String getStringResult() {
        return stringResult;
    }

    public void setStringResult(String stringResult) {
        this.stringResult = stringResult;
    }
}
