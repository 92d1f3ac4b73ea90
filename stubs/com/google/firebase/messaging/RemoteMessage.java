/*
 * Stand-in for com.google.firebase.messaging.RemoteMessage of Firebase Messaging, which needs
 * Google Play services and Firebase's servers and cannot run here. FirebaseMessagingService builds
 * it from a MESSAGING_EVENT intent (the extras it reads are listed there): the data map, the sent
 * time (0 when unknown), the message id, and a Notification when the push carried a title or body.
 */
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> data;
    private final long sentTime;
    private final String messageId;
    private final Notification notification;

    RemoteMessage(Map<String, String> data, long sentTime, String messageId, Notification notification) {
        this.data = new HashMap<>(data);
        this.sentTime = sentTime;
        this.messageId = messageId;
        this.notification = notification;
    }

    public Map<String, String> getData() {
        return data;
    }

    public long getSentTime() {
        return sentTime;
    }

    public String getMessageId() {
        return messageId;
    }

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
