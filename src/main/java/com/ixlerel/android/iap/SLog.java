/*
 * Thin wrapper over android.util.Log with one fixed tag. Each of the four levels writes only while
 * isDebug is true, so turning it off silences errors too.
 */
package com.ixlerel.android.iap;

import android.util.Log;

/**
 * A logging utility class with debug control
 */
public final class SLog {
    public static final String TAG = "[SDK]IAP";
    /**
     * Public so setDebug can toggle it; starts enabled.
     */
    public static boolean isDebug = true;

    public static void d(String msg) {
        if (isDebug) {
            Log.d(TAG, msg);
        }
    }

    public static void e(String msg) {
        if (isDebug) {
            Log.e(TAG, msg);
        }
    }

    public static void i(String msg) {
        if (isDebug) {
            Log.i(TAG, msg);
        }
    }

    public static void w(String msg) {
        if (isDebug) {
            Log.w(TAG, msg);
        }
    }
}
