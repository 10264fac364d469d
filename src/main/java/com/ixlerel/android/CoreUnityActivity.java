/*
 * Unity-side helpers for an Android game: onCreate caches the current Unity activity, its
 * application context, resources, package name and the application_id string resource in static
 * fields. The static methods below read those fields, so they depend on onCreate having run first.
 * The two review flows guard only against a null activity. getAndroidId returns an MD5 hash of the
 * device's ANDROID_ID as lowercase hex. The telephony getters map null results to an empty string.
 */
package com.ixlerel.android;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.review.testing.FakeReviewManager;
import com.ixlerel.UnityActivityListener;
import com.unity3d.player.UnityPlayer;

import java.security.MessageDigest;

public class CoreUnityActivity extends UnityActivityListener {
    public static String TAG = "[LCSDK]Core";
    public static Activity activity;
    public static Context context;
    public static Resources resources;
    public static String packageName;
    /**
     * Keeps this default value until onCreate overwrites it from the application_id string
     * resource.
     */
    public static String applicationId = "000000000";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        activity = UnityPlayer.currentActivity;
        context = activity.getApplicationContext();
        resources = activity.getResources();

        packageName = activity.getPackageName();

        // getIdentifier returns 0 when the resource is absent, and getString(0) then throws
        // Resources.NotFoundException, so the application_id string must exist.
        int id = resources.getIdentifier("application_id", "string", packageName);
        applicationId = resources.getString(id);

        Log.d(TAG, "onCreate application_id " + applicationId);
    }

    public static String getApplicationId() {
        return applicationId;
    }

    public static void toastShow(String str) {
        // Toasts must be created on the UI thread, so the call is posted there and can be made
        // from any thread. It uses the application context cached in onCreate.
        activity.runOnUiThread(() -> Toast.makeText(context, str, Toast.LENGTH_SHORT).show());
    }


    /**
     * Runs the same request-then-launch sequence as reviewFlow, but with FakeReviewManager, which
     * simulates the in-app review API without showing the real Play review dialog.
     */
    public static void fakeReviewFlow() {
        if (activity == null) return;

        ReviewManager manager = new FakeReviewManager(context);
        Task<ReviewInfo> request = manager.requestReviewFlow();

        request.addOnCompleteListener(
                task -> {
                    try {
                        // A failed request is ignored silently, and only a successful one launches
                        // the flow.
                        if (task.isSuccessful()) {
                            // We can get the ReviewInfo object
                            ReviewInfo reviewInfo = task.getResult();
                            Task<Void> flow =
                                    manager.launchReviewFlow(activity, reviewInfo);
                            // Completion only means the flow ended; it says nothing about whether
                            // the user left a review.
                            flow.addOnCompleteListener(f -> {
                                // The flow has finished.
                                Log.d(TAG, "FakeReviewFlow Complete");
                            });
                        }
                    } catch (Exception e) {
                        Log.d(TAG, "FakeReviewFlow Exception");
                    }
                }
        );
    }

    public static void reviewFlow() {
        if (activity == null) return;

        // Uses the real Play review manager, so the dialog may appear or not at Play's discretion,
        // and the code continues the same way either way.
        ReviewManager manager = ReviewManagerFactory.create(activity);
        Task<ReviewInfo> request = manager.requestReviewFlow();

        request.addOnCompleteListener(
                task -> {
                    try {
                        if (task.isSuccessful()) {
                            // We can get the ReviewInfo object
                            ReviewInfo reviewInfo = task.getResult();
                            Task<Void> flow =
                                    manager.launchReviewFlow(activity, reviewInfo);
                            flow.addOnCompleteListener(f -> {
                                // The flow has finished.
                                Log.d(TAG, "ReviewFlow Complete");
                            });
                        }
                    } catch (Exception e) {
                        // Exceptions thrown while launching are logged without detail and not
                        // rethrown.
                        Log.d(TAG, "ReviewFlow Exception");
                    }
                }
        );
    }

    /**
     * Hashes ANDROID_ID rather than returning it directly, and returns an empty string if anything
     * fails, for example a null ID causing a NullPointerException at getBytes.
     */
    public static String getAndroidId(){
        String deviceId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        String output = "";
        try {
            MessageDigest msgDigest = MessageDigest.getInstance("md5");
            msgDigest.update(deviceId.getBytes());

            // MD5 always yields 16 bytes, so the result is 32 hex characters.
            byte byteData[] = msgDigest.digest();
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < byteData.length; i++) {
                // %02X pads each byte to two uppercase digits, so a byte of -1 becomes "FF" and 10
                // becomes "0A". The lowercasing below then turns these into "ff" and "0a".
                sb.append(String.format("%02X", byteData[i]));
            }

            output = sb.toString().toLowerCase();
        }catch (Exception e){}
        return output;
    }

    public static String getNetworkCountryIso() {
        // Needs the context from onCreate. Each getter asks for the service afresh and substitutes
        // an empty string when the telephony value is null.
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getNetworkCountryIso() == null ? "" : telephonyManager.getNetworkCountryIso();
    }

    public static String getNetworkOperatorName() {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getNetworkOperatorName() == null ? "" : telephonyManager.getNetworkOperatorName();
    }

    public static String getSimCountryIso() {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getSimCountryIso() == null ? "" : telephonyManager.getSimCountryIso();
    }

    public static String getSimOperatorName() {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getSimOperatorName() == null ? "" : telephonyManager.getSimOperatorName();
    }
}
