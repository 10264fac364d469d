/*
 * Stand-in for Firebase Installations (an AAR that registers the install with Google's servers).
 * The installation id is a random id made once per install and kept in the SharedPreferences of the
 * default FirebaseApp's context; it arrives on the main looper. Without an initialized FirebaseApp
 * the task fails with IllegalStateException.
 */
package com.google.firebase.installations;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseInstallations {
    private static final String TAG = "FirebaseInstallations";
    private static final String PREFS = "com.google.firebase.installations";
    private static FirebaseInstallations instance;

    public static synchronized FirebaseInstallations getInstance() {
        if (instance == null) instance = new FirebaseInstallations();
        return instance;
    }

    public Task<String> getId() {
        FirebaseApp app = FirebaseApp.defaultApp();
        if (app == null) {
            return Task.forException(new IllegalStateException("No FirebaseApp has been initialized"));
        }
        SharedPreferences prefs = app.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("id", id).commit();
            Log.d(TAG, "new installation id " + id);
        }
        return Task.forResult(id);
    }
}
