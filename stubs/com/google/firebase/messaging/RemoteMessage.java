// Stand-in for Firebase Cloud Messaging (a push server that can't be had here): a push message
// read from the extras of the intent that delivers it: "from", the notification's
// "gcm.notification.title" and "gcm.notification.body", and the other string extras as its data.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final String from;
    private final Notification notification;
    private final Map<String, String> data = new HashMap<>();

    @SuppressWarnings("deprecation")
    RemoteMessage(Bundle extras) {
        Bundle b = extras != null ? extras : new Bundle();
        from = b.getString("from");
        String title = b.getString("gcm.notification.title");
        String body = b.getString("gcm.notification.body");
        notification = (title != null || body != null) ? new Notification(title, body) : null;
        for (String key : b.keySet()) {
            Object value = b.get(key);
            // The real class also keeps collapse_key and message_type out of the data; here they
            // become data like any other string.
            if (value instanceof String && !key.equals("from")
                    && !key.startsWith("gcm.") && !key.startsWith("google.")) {
                data.put(key, (String) value);
            }
        }
    }

    public String getFrom() {
        return from;
    }

    public Notification getNotification() {
        return notification;
    }

    public Map<String, String> getData() {
        return data;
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
