/*
 * Wraps Facebook login and app-event logging behind one lazily created shared instance. init must
 * run first. It stores the activity and creates the CallbackManager: login and idToken register
 * their callbacks on it, and activityResult feeds results into it. init also builds the
 * AppEventsLogger that logEvent and logPurchase write to. Both logging methods skip a null logger,
 * so events sent before init are dropped without any error.
 */
package com.ixlerel.android.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Currency;

public class AuthFacebook {

    public static String TAG = "[LCSDK]Facebook";

    public Activity activity = null;
    public Context context = null;
    public Resources resources = null;
    public String packageName = null;

    private static AuthFacebook authFacebook;

    // main facebook API
    public CallbackManager callbackManager;

    /**
     * Not synchronized. It creates the single instance on the first call, and
     * FacebookUnityActivity reaches AuthFacebook only through this method.
     */
    public static AuthFacebook getInstance() {
        if (authFacebook == null) {
            authFacebook = new AuthFacebook();
        }
        return authFacebook;
    }

    public void init(Activity activity) {
        Log.d(TAG, "AuthFacebook init");
        this.activity = activity;
        this.context = activity.getApplicationContext();
        this.resources = activity.getResources();
        this.packageName = activity.getPackageName();
        // Each init creates a new CallbackManager. Callbacks registered before a repeated init
        // stay on the old manager and stop receiving results passed to activityResult.
        callbackManager = CallbackManager.Factory.create();

        if (context != null) {
            // The logger is built from the application context, and flushing right away sends any
            // events the SDK has already queued.
            appEventsLogger = AppEventsLogger.newLogger(context);
            if (appEventsLogger != null) {
                appEventsLogger.flush();
            }
        }
    }

    /**
     * Registers the callback on the shared CallbackManager, then starts the public_profile login
     * from the activity stored by init. The callback fires only after activityResult passes the
     * returning activity result into the manager.
     */
    public void login(FacebookCallback<LoginResult> facebookCallback) {
        LoginManager.getInstance().registerCallback(callbackManager, facebookCallback);
        LoginManager.getInstance().logInWithReadPermissions(AuthFacebook.getInstance().activity, Arrays.asList("public_profile"));
    }

    /**
     * Exceptions from logOut are logged here instead of reaching the caller.
     */
    public void logout() {
        try {
            LoginManager.getInstance().logOut();
        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
        }
    }

    /**
     * Does nothing until init has created the CallbackManager, so results that arrive earlier are
     * dropped.
     */
    public void activityResult(int requestCode, int responseCode, Intent intent) {
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, responseCode, intent);
        }
    }

    /**
     * Runs exactly the same callback registration and login flow as login.
     */
    public void idToken(FacebookCallback<LoginResult> facebookCallback) {
        LoginManager.getInstance().registerCallback(callbackManager, facebookCallback);
        LoginManager.getInstance().logInWithReadPermissions(AuthFacebook.getInstance().activity, Arrays.asList("public_profile"));
    }

    public AppEventsLogger appEventsLogger;

    public void logEvent(String eventName, Bundle valueToSum) {
        if (appEventsLogger != null) {
            appEventsLogger.logEvent(eventName, valueToSum);
        }
    }

    /**
     * All string details go into the parameter bundle. The price itself is passed separately as an
     * amount and a Currency.
     */
    public void logPurchase(String productID, String productTitle, String productDescription, String currency,
                            String type, String packageName, String purchaseToken, long purchaseTime, long priceMicros) {
        try {
            Bundle parameters = new Bundle();
            parameters.putString("fb_iap_product_id", productID);
            parameters.putString("fb_iap_product_title", productTitle);
            parameters.putString("fb_iap_product_description", productDescription);
            parameters.putString("fb_currency", currency);
            parameters.putString("fb_iap_product_type", type);
            parameters.putLong("fb_iap_purchase_time", purchaseTime);
            parameters.putString("fb_iap_package_name", packageName);
            parameters.putString("fb_iap_purchase_token", purchaseToken);

            // micros to currency units, keeping the fractional part
            BigDecimal bigDecimal = BigDecimal.valueOf(priceMicros, 6);
            // Currency.getInstance throws for a null or unknown code, and the catch then skips the
            // whole purchase event. For example, priceMicros 1990000 becomes 1.990000 in the line
            // above through scale 6.
            Currency fbCurrency = Currency.getInstance(currency);

            if (appEventsLogger != null)
                appEventsLogger.logPurchase(bigDecimal, fbCurrency, parameters);
        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
        }
    }

}
