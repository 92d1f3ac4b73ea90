/*
 * Stand-in for com.google.firebase.messaging.FirebaseMessagingService of Firebase Messaging, which
 * needs Google Play services and Firebase's servers to deliver pushes and cannot run here. The
 * push host (a test, or adb: `am startservice -a com.google.firebase.MESSAGING_EVENT --es ...`)
 * starts the service with one of two intents:
 *  - action com.google.firebase.MESSAGING_EVENT: a push, given to onMessageReceived as a
 *    RemoteMessage. Extras:
 *      google.message_id      String, the message id (getMessageId), null when absent;
 *      google.sent_time       long, ms since the epoch (getSentTime), 0 when absent;
 *      gcm.notification.title String, the notification title;
 *      gcm.notification.body  String, the notification body (getNotification is null when
 *                             neither title nor body is present);
 *      every other String extra whose key does not start with "google." or "gcm." is one entry
 *      of the data map (getData) under its own key.
 *  - action com.google.firebase.messaging.NEW_TOKEN with String extra "token": the token becomes
 *    the current one that FirebaseMessaging.getToken answers, then reaches onNewToken.
 * Each intent is handled at once on the thread that starts the service (the main thread), after
 * which the service stops itself for that start. Other actions are ignored.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

public class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage remoteMessage) {}

    public void onNewToken(String token) {}

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        if ("com.google.firebase.MESSAGING_EVENT".equals(action)) {
            onMessageReceived(message(intent.getExtras() == null ? new Bundle() : intent.getExtras()));
        } else if ("com.google.firebase.messaging.NEW_TOKEN".equals(action)) {
            String token = intent.getStringExtra("token");
            FirebaseMessaging.storeToken(this, token);
            onNewToken(token);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    private static RemoteMessage message(Bundle extras) {
        Map<String, String> data = new HashMap<>();
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            if (value instanceof String && !key.startsWith("google.") && !key.startsWith("gcm.")) {
                data.put(key, (String) value);
            }
        }
        String title = extras.getString("gcm.notification.title");
        String body = extras.getString("gcm.notification.body");
        RemoteMessage.Notification notification =
                title == null && body == null ? null : new RemoteMessage.Notification(title, body);
        return new RemoteMessage(data, extras.getLong("google.sent_time"),
                extras.getString("google.message_id"), notification);
    }

    @Override public IBinder onBind(Intent intent) {
        return null;
    }
}
