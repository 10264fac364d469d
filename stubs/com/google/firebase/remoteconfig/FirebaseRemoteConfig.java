/*
 * Stand-in for Firebase Remote Config (an AAR that fetches the app's config from Google's servers).
 * The server's values are host-side data, put in with setServerValue. fetch copies them to the
 * fetched config, activate makes the fetched config active (true when that changed it), and
 * fetchAndActivate does both; results arrive on the main looper. Getters read the active values,
 * with "", false, 0 and 0.0 for missing ones. The minimum fetch interval is kept but not enforced:
 * every fetch reaches the (host-side) server. While config-update listeners are registered, a
 * changed server value is fetched at once and the listeners hear the changed keys, as with the real
 * real-time updates; the app then calls activate. failNextFetch and sendUpdateError let the host
 * make a fetch or the update stream fail; reset empties everything between tests.
 */
package com.google.firebase.remoteconfig;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class FirebaseRemoteConfig {
    private static final String TAG = "FirebaseRemoteConfig";
    private static FirebaseRemoteConfig instance;
    private static final Map<String, String> serverValues = new HashMap<>();
    private static boolean failNextFetch;

    private final Map<String, String> fetched = new HashMap<>();
    private final Map<String, String> active = new HashMap<>();
    private final List<ConfigUpdateListener> listeners = new ArrayList<>();

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) instance = new FirebaseRemoteConfig();
        return instance;
    }

    /**
     * Host side: sets a value on the server (null removes the key). When the value changed and
     * config-update listeners are registered, they hear about it on the main looper.
     */
    public static void setServerValue(String key, String value) {
        String old = value == null ? serverValues.remove(key) : serverValues.put(key, value);
        Log.d(TAG, "server value " + key + "=" + value);
        if (Objects.equals(old, value)) return;
        FirebaseRemoteConfig config = getInstance();
        post(config::pushUpdate);
    }

    /** Host side: the next fetch (fetch or fetchAndActivate) fails with code UNKNOWN. */
    public static void failNextFetch() {
        failNextFetch = true;
    }

    /**
     * Host side: the update stream fails; registered listeners get onError on the main looper with
     * the code of that name (e.g. "CONFIG_UPDATE_STREAM_ERROR").
     */
    public static void sendUpdateError(String codeName) {
        FirebaseRemoteConfigException error = new FirebaseRemoteConfigException(
                "Config update stream failed: " + codeName,
                FirebaseRemoteConfigException.Code.valueOf(codeName));
        FirebaseRemoteConfig config = getInstance();
        post(() -> {
            for (ConfigUpdateListener l : new ArrayList<>(config.listeners)) l.onError(error);
        });
    }

    /**
     * Host side, for tests in one JVM: empties the server, fetched and active values, drops the
     * listeners and a pending fetch failure. The instance stays the same object.
     */
    public static void reset() {
        serverValues.clear();
        failNextFetch = false;
        FirebaseRemoteConfig config = getInstance();
        config.fetched.clear();
        config.active.clear();
        config.listeners.clear();
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        Log.d(TAG, "setConfigSettingsAsync minimumFetchIntervalInSeconds="
                + settings.minimumFetchIntervalInSeconds + " (not enforced)");
        return Task.forResult(null);
    }

    public Task<Void> fetch(long minimumFetchIntervalInSeconds) {
        if (takeFetchFailure()) return Task.forException(fetchFailure());
        Task<Void> task = new Task<>();
        post(() -> {
            copyServerToFetched();
            task.setResult(null);
        });
        return task;
    }

    public Task<Boolean> activate() {
        Task<Boolean> task = new Task<>();
        post(() -> task.setResult(activateFetched()));
        return task;
    }

    public Task<Boolean> fetchAndActivate() {
        if (takeFetchFailure()) return Task.forException(fetchFailure());
        Task<Boolean> task = new Task<>();
        post(() -> {
            copyServerToFetched();
            task.setResult(activateFetched());
        });
        return task;
    }

    public void addOnConfigUpdateListener(ConfigUpdateListener listener) {
        listeners.add(listener);
    }

    public String getString(String key) {
        String v = active.get(key);
        return v == null ? "" : v;
    }

    /** True for "true", "1", "yes", "y", "on" (any case); false otherwise. */
    public boolean getBoolean(String key) {
        String v = active.get(key);
        if (v == null) return false;
        switch (v.trim().toLowerCase()) {
            case "true": case "1": case "yes": case "y": case "on":
                return true;
            default:
                return false;
        }
    }

    /** 0 when missing or not a whole number. */
    public long getLong(String key) {
        String v = active.get(key);
        if (v == null) return 0;
        try {
            return Long.parseLong(v.trim());
        } catch (NumberFormatException e) {
            Log.w(TAG, "value of " + key + " is not a long: " + v);
            return 0;
        }
    }

    public FirebaseRemoteConfigValue getValue(String key) {
        return new FirebaseRemoteConfigValue(active.get(key));
    }

    private static boolean takeFetchFailure() {
        boolean fail = failNextFetch;
        failNextFetch = false;
        return fail;
    }

    private static FirebaseRemoteConfigException fetchFailure() {
        Log.d(TAG, "fetch failed (host asked for it)");
        return new FirebaseRemoteConfigException("Fetch failed: the server could not be reached",
                FirebaseRemoteConfigException.Code.UNKNOWN);
    }

    private void copyServerToFetched() {
        fetched.clear();
        fetched.putAll(serverValues);
        Log.d(TAG, "fetched " + fetched);
    }

    private boolean activateFetched() {
        if (active.equals(fetched)) return false;
        active.clear();
        active.putAll(fetched);
        Log.d(TAG, "activated " + active);
        return true;
    }

    /** A real-time update: fetch the server's values and tell listeners which keys changed. */
    private void pushUpdate() {
        if (listeners.isEmpty()) return;
        Set<String> changed = new HashSet<>();
        for (String key : serverValues.keySet()) {
            if (!Objects.equals(serverValues.get(key), fetched.get(key))) changed.add(key);
        }
        for (String key : fetched.keySet()) {
            if (!serverValues.containsKey(key)) changed.add(key);
        }
        if (changed.isEmpty()) return;
        copyServerToFetched();
        ConfigUpdate update = new ConfigUpdate(changed);
        Log.d(TAG, "config update " + update.getUpdatedKeys());
        for (ConfigUpdateListener l : new ArrayList<>(listeners)) l.onUpdate(update);
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
