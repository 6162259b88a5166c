// Stand-in for Firebase Cloud Messaging's RemoteMessage (Google's services can't run here): a push message read from a Bundle's plain extras.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Extras "messageId", "title" and "body"; every other string extra is data.
 */
public class RemoteMessage {
    private final String messageId;
    private final Map<String, String> data = new HashMap<>();
    private final Notification notification;

    public RemoteMessage(Bundle bundle) {
        messageId = bundle.getString("messageId");
        String title = bundle.getString("title");
        String body = bundle.getString("body");
        notification = title == null && body == null ? null : new Notification(title, body);
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof String && !key.equals("messageId") && !key.equals("title") && !key.equals("body")) {
                data.put(key, (String) value);
            }
        }
    }

    public String getMessageId() {
        return messageId;
    }

    public Map<String, String> getData() {
        return data;
    }

    /** Null for a data-only message. */
    public Notification getNotification() {
        return notification;
    }

    public static class Notification {
        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
