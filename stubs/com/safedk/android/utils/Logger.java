/*
 * Stand-in for SafeDK's Logger (a proprietary SDK injected at build time, not in any registry).
 * AuthWeb's SafeDK wrappers log each call through it; here d writes the line to Logcat.
 */
package com.safedk.android.utils;

import android.util.Log;

public class Logger {
    public static void d(String message) {
        Log.d("SafeDK", message);
    }
}
