/*
 * Stand-in for the Facebook SDK's LoginManager (facebook-login, an AAR that Maven can't put on a
 * class path; real login goes through Facebook's servers or app). logInWithReadPermissions starts
 * the stand-in login screen (com.facebook.FacebookActivity) for result with request code
 * FacebookSdk.getCallbackRequestCodeOffset(). The callback registered on a CallbackManager hears
 * that screen's answer when the result is passed to CallbackManager.onActivityResult:
 * an EXTRA_ERROR gives onError, RESULT_OK with an EXTRA_ACCESS_TOKEN gives onSuccess with that
 * token (kept as the current token), anything else onCancel.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {
    private static final String TAG = "LoginManager";
    private static LoginManager instance;

    public static LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.registerHandler(FacebookSdk.getCallbackRequestCodeOffset(),
                (resultCode, data) -> finishLogin(callback, resultCode, data));
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(activity, FacebookActivity.class);
        intent.putStringArrayListExtra(FacebookActivity.EXTRA_PERMISSIONS, new ArrayList<>(permissions));
        Log.d(TAG, "login screen for " + permissions);
        activity.startActivityForResult(intent, FacebookSdk.getCallbackRequestCodeOffset());
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        Log.d(TAG, "logOut");
    }

    private static void finishLogin(FacebookCallback<LoginResult> callback, int resultCode, Intent data) {
        String error = data == null ? null : data.getStringExtra(FacebookActivity.EXTRA_ERROR);
        String token = data == null ? null : data.getStringExtra(FacebookActivity.EXTRA_ACCESS_TOKEN);
        if (error != null) {
            Log.d(TAG, "login error " + error);
            callback.onError(new FacebookException(error));
        } else if (resultCode == Activity.RESULT_OK && token != null) {
            AccessToken accessToken = new AccessToken(token);
            AccessToken.setCurrentAccessToken(accessToken);
            Log.d(TAG, "login success");
            callback.onSuccess(new LoginResult(accessToken));
        } else if (resultCode == Activity.RESULT_OK) {
            Log.d(TAG, "login result without an access token");
            callback.onError(new FacebookException("Login result carried no access token"));
        } else {
            Log.d(TAG, "login canceled");
            callback.onCancel();
        }
    }
}
