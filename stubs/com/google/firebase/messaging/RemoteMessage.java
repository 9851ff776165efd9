package com.google.firebase.messaging;

import android.net.Uri;

/**
 * Stand-in for Firebase's RemoteMessage (a push service), built by the host: the sender, the
 * priority and the notification payload (null for a data-only message).
 */
public class RemoteMessage {
    private final String from;
    private final int priority;
    private final Notification notification;

    public RemoteMessage(String from, int priority, Notification notification) {
        this.from = from;
        this.priority = priority;
        this.notification = notification;
    }

    public String getFrom() {
        return from;
    }

    public int getPriority() {
        return priority;
    }

    public Notification getNotification() {
        return notification;
    }

    public static class Notification {
        private final String title;
        private final String body;
        private final Uri imageUrl;

        public Notification(String title, String body, Uri imageUrl) {
            this.title = title;
            this.body = body;
            this.imageUrl = imageUrl;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }

        public Uri getImageUrl() {
            return imageUrl;
        }
    }
}
