/*
 * Stand-in for Firebase Analytics (an AAR that sends events to Google's servers through Play
 * services). It keeps what it is told (events with their parameters, user id, user properties, the
 * collection flag) in public fields that tests and the example can read, and writes each to Logcat.
 * While collection is disabled, events are dropped as the real one does. The app instance id is a
 * random id made once per install and kept in the app's SharedPreferences.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;

public class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";
    private static final String PREFS = "com.google.firebase.analytics";
    private static FirebaseAnalytics instance;

    private Context context;

    public boolean collectionEnabled = true;
    public String userId;
    public final Map<String, String> userProperties = new LinkedHashMap<>();
    /** Logged events in order: first is the name, second a copy of the parameters (may be null). */
    public final List<Pair<String, Bundle>> events = new ArrayList<>();

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) instance = new FirebaseAnalytics();
        instance.context = context.getApplicationContext();
        return instance;
    }

    public Task<String> getAppInstanceId() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString("app_instance_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("app_instance_id", id).commit();
        }
        Log.d(TAG, "getAppInstanceId " + id);
        return Task.forResult(id);
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
        Log.d(TAG, "setAnalyticsCollectionEnabled " + enabled);
    }

    public void setUserId(String id) {
        userId = id;
        Log.d(TAG, "setUserId " + id);
    }

    /** A null value removes the property. */
    public void setUserProperty(String name, String value) {
        if (value == null) userProperties.remove(name); else userProperties.put(name, value);
        Log.d(TAG, "setUserProperty " + name + "=" + value);
    }

    public void logEvent(String name, Bundle params) {
        if (!collectionEnabled) {
            Log.d(TAG, "logEvent " + name + " dropped: collection is disabled");
            return;
        }
        Bundle copy = params == null ? null : new Bundle(params);
        events.add(new Pair<>(name, copy));
        Log.d(TAG, "logEvent " + name + " " + describe(copy));
    }

    private static String describe(Bundle b) {
        if (b == null) return "{}";
        StringBuilder s = new StringBuilder("{");
        for (String key : new TreeSet<>(b.keySet())) {
            if (s.length() > 1) s.append(", ");
            s.append(key).append('=').append(b.get(key));
        }
        return s.append('}').toString();
    }
}
