/*
 * Stand-in for the Facebook Audience Network SDK's AdSettings (audience-network-sdk, an AAR that
 * Maven can't put on a class path). It keeps the last data processing options set, in static
 * fields that the example and tests read, and writes them to Logcat.
 */
package com.facebook.ads;

import android.util.Log;

import java.util.Arrays;

public class AdSettings {
    private static final String TAG = "AdSettings";

    /** The last options set; null until set. */
    public static String[] dataProcessingOptions;
    /** Country and state of the last call; null when it was the one-argument form. */
    public static Integer dataProcessingCountry;
    public static Integer dataProcessingState;

    public static void setDataProcessingOptions(String[] options) {
        dataProcessingOptions = options == null ? null : options.clone();
        dataProcessingCountry = null;
        dataProcessingState = null;
        Log.d(TAG, "data processing options " + Arrays.toString(options));
    }

    public static void setDataProcessingOptions(String[] options, int country, int state) {
        dataProcessingOptions = options == null ? null : options.clone();
        dataProcessingCountry = country;
        dataProcessingState = state;
        Log.d(TAG, "data processing options " + Arrays.toString(options) + " " + country + " " + state);
    }
}
