/*
 * Bridges Unity to Facebook login and event logging. Unity calls static methods here, and results
 * go back through UnitySendMessage to the object named in gameObject. onCreate captures the
 * current Unity activity, reads the numeric application_id resource, turns on automatic event
 * logging and advertiser-ID collection, and sets data processing options from saved preferences.
 * init then hands that activity to AuthFacebook, so it must follow onCreate. Login results return
 * through onActivityResult, which passes Facebook's request code on to AuthFacebook, and each
 * result ends in one of three Unity callbacks.
 */
package com.ixlerel.android.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.ads.AdSettings;
import com.facebook.login.LoginResult;
import com.ixlerel.UnityActivityListener;
import com.ixlerel.android.auth.LoginCallback;
import com.unity3d.player.UnityPlayer;

import java.util.Iterator;

import org.json.JSONObject;

public class FacebookUnityActivity extends UnityActivityListener {

    public static String TAG = "[LCSDK]Facebook";

    public static Activity activity;
    public static Context context;
    public static Resources resources;
    public static String packageName;
    public static String currentPlayer = null;
    private static FacebookUnityActivity facebookActivity;
    /**
     * Target of every UnitySendMessage here. setGameObject replaces it for all callbacks that fire
     * afterwards.
     */
    public static String gameObject = "LCP";
    public static LoginCallback loginCallback;
    public static String authToken;
    public static int applicationId;

    /**
     * Holds the state string from the latest login call. The success callback reads it only when
     * it fires, so it echoes whichever login ran last.
     */
    private static String cursorAuthState = "";

    public static FacebookUnityActivity getInstance() {
        if (facebookActivity == null) {
            facebookActivity = new FacebookUnityActivity();
        }
        return facebookActivity;
    }

    @Override
    public void onActivityResult(int request, int response, Intent data) {
        super.onActivityResult(request, response, data);

        // Only results carrying the SDK's callback request code offset are passed to AuthFacebook.
        // Other request codes get only the superclass handling above.
        if (request == FacebookSdk.getCallbackRequestCodeOffset()) {
            AuthFacebook.getInstance().activityResult(request, response, data);

        }
    }

    @Override
    public void onCreate(Bundle extra) {
        super.onCreate(extra);
        Log.d(TAG, "onCreate");

        activity = UnityPlayer.currentActivity;

        context = activity.getApplicationContext();
        resources = activity.getResources();
        packageName = activity.getPackageName();

        // The application_id string resource must hold a decimal integer in int range. parseInt
        // runs outside any try block, so any other text makes onCreate throw here.
        applicationId = Integer.parseInt(resources.getString(
                resources.getIdentifier(
                        "application_id", "string", packageName)));

        try {
            FacebookSdk.setAutoLogAppEventsEnabled(true);
        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
        }
        try {
            FacebookSdk.setAdvertiserIDCollectionEnabled(true);
        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
        }
        // Auto-init is enabled before fullyInitialize, so the SDK starts right away with the two
        // settings above already applied.
        FacebookSdk.setAutoInitEnabled(true);
        FacebookSdk.fullyInitialize();

        // set data processing options
        try {
            SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + ".v2.playerprefs", Context.MODE_PRIVATE);
            String privacyInfo = prefs.getString("__privacy", "");
            Log.d(TAG, "privacyInfo " + privacyInfo);
            // A missing key gives the default empty string, which clears the options just as a
            // stored empty value does. Any non-empty value, whatever its content, selects LDU with
            // 0, 0.
            if (null == privacyInfo || "".equalsIgnoreCase(privacyInfo)) {
                AdSettings.setDataProcessingOptions(new String[]{});
                Log.d(TAG, "AdSettings.setDataProcessingOptions N/A");
            } else {
                AdSettings.setDataProcessingOptions(new String[]{"LDU"}, 0, 0);
                Log.d(TAG, "AdSettings.setDataProcessingOptions LDU 0 0");
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }

    }


    public static void init() {

    	try {
	        FacebookSdk.setAutoLogAppEventsEnabled(true);
	    } catch (Exception e) {
	        Log.d(TAG, e.getMessage());
	    }

    	try {
	        FacebookSdk.setAdvertiserIDCollectionEnabled(true);
	    } catch (Exception e) {
	        Log.d(TAG, e.getMessage());
	    }

        // Uses the activity saved in onCreate. If onCreate has not run, it is null and
        // AuthFacebook.init fails at getApplicationContext.
        AuthFacebook.getInstance().init(activity);
    }

    public static void setGameObject(String object) {
        gameObject = object;
    }

    public static void login(String authState) {
        FacebookUnityActivity.cursorAuthState = authState;

        FacebookCallback<LoginResult> facebookCallback = new FacebookCallback<LoginResult>() {

            @Override
            public void onSuccess(LoginResult loginResult) {
                AccessToken accessToken = loginResult.getAccessToken();
                JSONObject json = new JSONObject();
                try {
                    // The token is also kept in the static authToken. If this block throws, the
                    // JSON may lack fields, but OnSignInFacebook is still sent.
                    authToken = accessToken.getToken();
                    json.put("id_token", authToken);
                    json.put("state", cursorAuthState);
                } catch (Exception e) {
                    Log.d(TAG, e.getMessage());
                }

                UnityPlayer.UnitySendMessage(gameObject, "OnSignInFacebook", json.toString());
            }

            @Override
            public void onCancel() {
                Log.d(TAG, "Cancel");
                // Cancel sends an empty message, so Unity can tell it apart from an error only by
                // the method name.
                UnityPlayer.UnitySendMessage(gameObject, "OnCancelFacebook", "");
            }

            @Override
            public void onError(FacebookException error) {
                Log.d(TAG, "Error");
                UnityPlayer.UnitySendMessage(gameObject, "OnErrorFacebook", error.getMessage());
            }
        };
        AuthFacebook.getInstance().login(facebookCallback);
    }

    public static void logout() {
        AuthFacebook.getInstance().logout();
    }


    public static void logEvent(String eventName, String valueToSum) {
        Log.d(TAG, eventName + " " + valueToSum);
        // Building the bundle and logging happen on the UI thread, so logEvent returns before the
        // event is logged.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Bundle b = new Bundle();

                try {
                    JSONObject jsonObject = new JSONObject(valueToSum);
                    Iterator<String> keys = jsonObject.keys();
                    while (keys.hasNext()) {
                        String k = keys.next();
                        Object val = jsonObject.get(k);


                        // Bundle types follow the values org.json parsed. For example,
                        // {"level":3,"big":5000000000,"score":2.5,"name":"x"} gives putInt for
                        // level, putLong for big, putDouble for score and putString for name.
                        // Booleans and nested objects fall through to their string form.
                        if (val instanceof Integer) {
                            b.putInt(k, jsonObject.getInt(k));
                        } else if (val instanceof Long) {
                            b.putLong(k, jsonObject.getLong(k));
                        } else if (val instanceof Double
                                || val instanceof Float) {
                            b.putDouble(k, jsonObject.getDouble(k));
                        } else {
                            b.putString(k, jsonObject.getString(k));
                        }
                    }
                } catch (Exception e) {
                    // Invalid or null JSON is caught here. The event is still logged with the keys
                    // added before the failure, or with an empty bundle.
                    Log.d("LogEvent Exception ", e.getMessage());
                }
                AuthFacebook.getInstance().logEvent(eventName, b);
            }
        });
    }

    /**
     * Always passes inapp as the product type. Every other argument goes through unchanged.
     */
    public static void logPurchase(String productID, String productTitle, String productDescription, String currency, String packageName, String purchaseToken, long purchaseTime, long priceMicros) {
        AuthFacebook.getInstance().logPurchase(productID, productTitle, productDescription, currency, "inapp", packageName, purchaseToken, purchaseTime, priceMicros);
    }
}
