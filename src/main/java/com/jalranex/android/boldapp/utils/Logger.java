/*
 * Writes the app's debug and warning lines through android.util.Log. Token-related lines go under
 * the TOKEN tag and push message lines under PUSH.
 */
package com.jalranex.android.boldapp.utils;

import android.util.Log;

/**
 * Thin wrapper over android.util.Log for the app's log lines.
 */
public class Logger {

    private static final String TAG_TOKEN = "TOKEN";
    private static final String TAG_PUSH = "PUSH";

    public static void log(String tag, String message) {
        // String.valueOf logs a null message as the text null.
        Log.d(tag, String.valueOf(message));
    }

    public static void logTokenSendedToServer(String token) {
        Log.d(TAG_TOKEN, "Token sent to server: " + token);
    }

    public static void logRefreshToken(String token) {
        Log.d(TAG_TOKEN, "Refreshed token: " + token);
    }

    public static void logNewInstanceIdToken(String token) {
        Log.d(TAG_TOKEN, "New instance id token: " + token);
    }

    public static void logGetInstanceIdFailed(Throwable throwable) {
        Log.w(TAG_TOKEN, "getInstanceId failed", throwable);
    }

    public static void logNewPushMessage(String messageId) {
        Log.d(TAG_PUSH, "New push message: " + messageId);
    }
}
