/*
 * Stand-in for Firebase Cloud Messaging (an AAR that registers with Google's servers through Play
 * services). The registration token is a random id made once per install and kept in the
 * SharedPreferences of the default FirebaseApp's context; it arrives on the main looper. Without an
 * initialized FirebaseApp the task fails with IllegalStateException. No push is ever received;
 * the host delivers RemoteMessages to the app's FirebaseMessagingService itself.
 */
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseMessaging {
    private static final String TAG = "FirebaseMessaging";
    private static final String PREFS = "com.google.firebase.messaging";
    private static FirebaseMessaging instance;

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) instance = new FirebaseMessaging();
        return instance;
    }

    public Task<String> getToken() {
        FirebaseApp app = FirebaseApp.defaultApp();
        if (app == null) {
            return Task.forException(new IllegalStateException("No FirebaseApp has been initialized"));
        }
        SharedPreferences prefs = app.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString("token", token).commit();
            Log.d(TAG, "new registration token " + token);
        }
        return Task.forResult(token);
    }
}
