// Stand-in for Firebase Instance ID's result (Google's services can't run here): the push token of this app instance.
package com.google.firebase.iid;

public class InstanceIdResult {
    private final String token;

    InstanceIdResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
