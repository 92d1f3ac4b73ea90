/*
 * Stand-in for com.google.firebase.messaging.FirebaseMessaging of Firebase Messaging, which needs
 * Google Play services and Firebase's servers to issue a token and cannot run here. The token is
 * made and kept on the device: the first getToken generates a random one (32 hex digits from a
 * random UUID) and stores it in the app's SharedPreferences file
 * "com.google.firebase.messaging.standin" under "token"; later calls answer the stored token
 * until a NEW_TOKEN intent to FirebaseMessagingService replaces it. The application context is
 * the process's current Application. getToken answers through a play-services-tasks Task, which
 * fails when the token cannot be read or stored.
 */
package com.google.firebase.messaging;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.UUID;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private FirebaseMessaging() {}

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<String> getToken() {
        TaskCompletionSource<String> source = new TaskCompletionSource<>();
        try {
            source.setResult(currentToken(ActivityThread.currentApplication()));
        } catch (RuntimeException e) {
            source.setException(e);
        }
        return source.getTask();
    }

    private static SharedPreferences store(Context context) {
        return context.getSharedPreferences("com.google.firebase.messaging.standin", Context.MODE_PRIVATE);
    }

    private static synchronized String currentToken(Context context) {
        String token = store(context).getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            store(context).edit().putString("token", token).commit();
        }
        return token;
    }

    static synchronized void storeToken(Context context, String token) {
        store(context).edit().putString("token", token).commit();
    }
}
