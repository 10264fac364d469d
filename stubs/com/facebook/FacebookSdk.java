/*
 * Stand-in for the Facebook SDK's FacebookSdk (facebook-core, an AAR that Maven can't put on a
 * class path, and which would talk to Facebook's servers). It keeps the flags the code sets in
 * static fields that the example and tests read, and names the request code the login screen
 * answers to.
 */
package com.facebook;

import android.util.Log;

public final class FacebookSdk {
    private static final String TAG = "FacebookSdk";

    /** Request code of the login screen started by LoginManager. */
    private static final int CALLBACK_REQUEST_CODE_OFFSET = 64206;

    /** What the code set; false until it sets them. */
    public static boolean autoLogAppEventsEnabled;
    public static boolean advertiserIDCollectionEnabled;
    public static boolean autoInitEnabled;
    public static boolean fullyInitialized;

    private FacebookSdk() { }

    public static int getCallbackRequestCodeOffset() {
        return CALLBACK_REQUEST_CODE_OFFSET;
    }

    public static void setAutoLogAppEventsEnabled(boolean enabled) {
        autoLogAppEventsEnabled = enabled;
        Log.d(TAG, "autoLogAppEventsEnabled " + enabled);
    }

    public static void setAdvertiserIDCollectionEnabled(boolean enabled) {
        advertiserIDCollectionEnabled = enabled;
        Log.d(TAG, "advertiserIDCollectionEnabled " + enabled);
    }

    public static void setAutoInitEnabled(boolean enabled) {
        autoInitEnabled = enabled;
        Log.d(TAG, "autoInitEnabled " + enabled);
    }

    public static void fullyInitialize() {
        fullyInitialized = true;
        Log.d(TAG, "fullyInitialize");
    }
}
