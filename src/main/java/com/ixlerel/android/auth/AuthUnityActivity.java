/*
 * Bridges Unity to web-based OAuth sign-in with Google and Apple through the AuthWeb singleton.
 * onCreate, or the static onCreateEvent, caches the activity and loads the application ID and both
 * client IDs from string resources. init then hands AuthWeb the activity and a callback that
 * forwards each outcome to a Unity GameObject via UnitySendMessage. Calls must come in that order
 * before authWebGoogle or authWebApple starts a flow. onActivityResult routes results for the two
 * request codes to AuthWeb's handlers or to a cancel message. getAuthorizationState reads back the
 * state string of a stored authorization.
 */
package com.ixlerel.android.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import com.ixlerel.UnityActivityListener;
import com.ixlerel.android.model.ResultCallback;
import com.unity3d.player.UnityPlayer;

import java.util.Iterator;

import net.openid.appauth.AuthState;

import org.json.JSONObject;

public class AuthUnityActivity extends UnityActivityListener {
    private static String TAG = "[LCSDK]Auth";
    public static Activity activity;
    public static Context context;
    public static Resources resources;
    public static String packageName;

    public static final String GOOGLE_AUTH_ENDPOINT = "https://accounts.google.com/o/oauth2/auth";
    public static final String GOOGLE_TOKEN_ENDPOINT = "https://oauth2.googleapis.com/token";
    public static final String APPLE_AUTH_ENDPOINT = "https://appleid.apple.com/auth/authorize";
    /**
     * Unlike the other endpoints this one is mutable through setAppleTokenEndpoint. It is read
     * when authWebApple runs, so it must be set before that call.
     */
    public static String appleTokenEndpoint = "https://signin.example/apple/auth/token";

    /**
     * An intent carrying this extra is treated as already handled, and onActivityResult skips
     * passing it to AuthWeb.
     */
    private static final String USED_INTENT = "USED_INTENT";

    /**
     * onActivityResult treats only these two request codes as sign-in results and ignores all
     * others.
     */
    private static final int RC_AUTH_GOOGLE = 101;
    private static final int RC_AUTH_APPLE = 102;

    private static String applicationId;
    private static String authGoogleClientId;
    private static String authAppleClientId;

    /**
     * Name of the Unity GameObject that receives every callback message. It is read at each send,
     * so setGameObject affects all later messages.
     */
    private static String gameObject = "LCP";

    public static void setGameObject(String goName) {
        gameObject = goName;
    }

    public static void setAppleTokenEndpoint(String path) {
        appleTokenEndpoint = path;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        activity = UnityPlayer.currentActivity;
        context = activity.getApplicationContext();
        resources = activity.getResources();

        packageName = activity.getPackageName();

        // Each getIdentifier returns 0 for a missing resource, making getString throw, so all
        // three strings must be defined.
        int application_id = resources.getIdentifier("application_id", "string", packageName);
        applicationId = resources.getString(application_id);

        int google_id = resources.getIdentifier("auth_google_client_id", "string", packageName);
        authGoogleClientId = resources.getString(google_id);

        int apple_id = resources.getIdentifier("auth_apple_client_id", "string", packageName);
        authAppleClientId = resources.getString(apple_id);

        Log.d(TAG, "applicationId " + applicationId);
        Log.d(TAG, "authGoogleClientId " + authGoogleClientId);
        Log.d(TAG, "authAppleClientId " + authAppleClientId);
    }

    /**
     * Performs the same setup as onCreate but as a static method, so the fields can be filled
     * without the lifecycle callback. It also must precede init.
     */
    public static void onCreateEvent() {
        Log.d(TAG, "onCreate");
        activity = UnityPlayer.currentActivity;
        context = activity.getApplicationContext();
        resources = activity.getResources();

        packageName = activity.getPackageName();

        int application_id = resources.getIdentifier("application_id", "string", packageName);
        applicationId = resources.getString(application_id);

        int google_id = resources.getIdentifier("auth_google_client_id", "string", packageName);
        authGoogleClientId = resources.getString(google_id);

        int apple_id = resources.getIdentifier("auth_apple_client_id", "string", packageName);
        authAppleClientId = resources.getString(apple_id);

        Log.d(TAG, "applicationId " + applicationId);
        Log.d(TAG, "authGoogleClientId " + authGoogleClientId);
        Log.d(TAG, "authAppleClientId " + authAppleClientId);
    }

    /**
     * Until init runs, onActivityResult ignores sign-in results, and nothing is sent to Unity.
     */
    private static boolean isInit;
    public static void init() {
        isInit = true;
        // Passes whatever activity onCreate or onCreateEvent cached, which is null if neither has
        // run.
        AuthWeb.getInstance().init(activity, authResultCallback);
    }

    public static String stringToBase64Encode(String str) {
        if (str == null) return "";

        // Base64.DEFAULT inserts line breaks, which are stripped to give one line, for example
        // "abc" becomes "YWJj". getBytes uses the platform default charset.
        return new String(Base64.encode(str.getBytes(), Base64.DEFAULT)).replaceAll("[\n\r]", "");
    }

    /**
     * Each outcome maps to a fixed Unity method name. Events with no data send an empty string
     * because UnitySendMessage always takes a string argument.
     */
    private static ResultCallback authResultCallback = new ResultCallback() {
        @Override
        public void onSuccess(String result) {
            UnityPlayer.UnitySendMessage(gameObject, "OnSuccessAuthWeb", result);
        }

        @Override
        public void onCancel() {
            UnityPlayer.UnitySendMessage(gameObject, "OnCancelAuthWeb", "");
        }

        @Override
        public void onFailure(String result) {
            UnityPlayer.UnitySendMessage(gameObject, "OnFailureAuthWeb", result);
        }

        @Override
        public void onComplete() {
            UnityPlayer.UnitySendMessage(gameObject, "OnCompleteAuthWeb", "");
        }

        @Override
        public void onProcess() {
            UnityPlayer.UnitySendMessage(gameObject, "OnProcessAuthWeb", "");
        }

        @Override
        public void onError(String message) {
            Log.d(TAG, message);
            UnityPlayer.UnitySendMessage(gameObject, "OnErrorAuthWeb", message);
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult requestCode:"+requestCode+" resultCode:"+resultCode);
        // For the Google code, RESULT_CANCELED becomes a cancel message, while RESULT_OK goes to
        // AuthWeb unless the intent is already marked used. Any other result code sends nothing.
        if (isInit && requestCode == RC_AUTH_GOOGLE && resultCode == (Activity.RESULT_CANCELED)) {
            authResultCallback.onCancel();
        } else if (isInit && requestCode == RC_AUTH_GOOGLE && resultCode == Activity.RESULT_OK) {
            if (!data.hasExtra(USED_INTENT))
                AuthWeb.getInstance().handleAuthorizationResponseGoogle(data);
        }

        // Apple results are handled the same way in a separate check. Because the request codes
        // differ, at most one branch set acts on a given result.
        if (isInit && requestCode == RC_AUTH_APPLE && resultCode == (Activity.RESULT_CANCELED)) {
            authResultCallback.onCancel();
        } else if (isInit && requestCode == RC_AUTH_APPLE && resultCode == Activity.RESULT_OK) {
            if (!data.hasExtra(USED_INTENT))
                AuthWeb.getInstance().handleAuthorizationResponseAppleId(data);
        }

        // super runs after the sign-in handling, so the base listener still sees every result.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Parses a JSON string into an Intent object.
     * @param jsonStr JSON string containing the Intent data.
     * @return Intent object built from the JSON string.
     */
    private static Intent parseIntentFromJson(String jsonStr) {
        try {
            JSONObject json = new JSONObject(jsonStr);
            Intent intent = new Intent();

            if (json.has("extras")) {
                JSONObject extras = json.getJSONObject("extras");
                Iterator<String> keys = extras.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    intent.putExtra(key, extras.getString(key));
                }
            }

            if (json.has("action")) {
                intent.setAction(json.getString("action"));
            }

            if (json.has("dataString")) {
                intent.setData(Uri.parse(json.getString("dataString")));
            }

            return intent;
        } catch (Exception e) {
            e.printStackTrace();
            return null; // Return null if there's an error
        }
    }

    /**
     * This method is called when the Unity side needs to start a new activity.
     * @param jsonStr JSON string containing the Intent data.
     */
    public static void onNewIntentEvent(String jsonStr) {
        try {
            Intent intent = parseIntentFromJson(jsonStr);
            if (intent != null) {
                // Prints the "exampleKey" extra, or null when it is absent, to standard output. It
                // does not change the intent that is started.
                String dataString = intent.getStringExtra("exampleKey");
                System.out.println("Intent Data: " + dataString);
            }

            if (intent != null) {
                // The intent has no component set, so Android resolves it from its action and
                // data. If nothing matches, the ActivityNotFoundException is caught below and only
                // printed.
                activity.startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace(); // Catch and handle exceptions
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        Log.d(TAG, "onNewIntent");
        super.onNewIntent(intent);
    }

    @Override
    public void onStart() {
        Log.d(TAG, "onStart");
        super.onStart();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        // Releases the AuthWeb singleton's resources when this activity is destroyed.
        AuthWeb.getInstance().destroy();
    }


    public static void authWebApple(String state) {

        // A missing client ID only logs the name of the string resource to define and returns, so
        // Unity receives no callback at all.
        if (authAppleClientId == null || "".equals(authAppleClientId)) {
            Log.d(TAG, "auth_apple_client_id strings.xml");
            return;
        }

        // String.valueOf turns a null state into the text "null" rather than passing null.
        AuthWeb.getInstance().authorizeAppleId(
                APPLE_AUTH_ENDPOINT,
                appleTokenEndpoint,
                authAppleClientId,
                String.valueOf(state)
        );
    }

    public static void authWebGoogle(String state) {

        // Same rule as authWebApple: with no Google client ID the flow silently does not start.
        if (authGoogleClientId == null || "".equals(authGoogleClientId)) {
            Log.d(TAG, "auth_google_client_id strings.xml");
            return;
        }

        AuthWeb.getInstance().authorizeGoogle(
                GOOGLE_AUTH_ENDPOINT,
                GOOGLE_TOKEN_ENDPOINT,
                authGoogleClientId,
                String.valueOf(state)
        );
    }

    /**
     * An authType equal to this key selects the Apple-specific state parsing below; any other type
     * returns the stored state whole.
     */
    private static String AUTH_STATE_APPLE = "__auth_state_apple";
    public static void clearAuthorizationState(String authType) {
        AuthWeb.getInstance().clearAuthState(authType);
    }

    public static String getAuthorizationState(String authType) {
        String result = null;
        try {
            AuthState auth = AuthWeb.getInstance().restoreAuthState(authType);

            if (auth != null) {
                if (AUTH_STATE_APPLE.equals(authType)) {
                    // split takes a regex, so the pipe is escaped. Only the text before the first
                    // "|" is returned, for example "abc|xyz" gives "abc".
                    String[] temp = auth.getLastAuthorizationResponse().state.split("\\|");
                    result = temp[0];
                } else {
                    result = auth.getLastAuthorizationResponse().state;
                }
            }
        } catch (Exception e) {

        }

        // Returns null when no state was restored or when reading it threw, for example because
        // there is no last authorization response.
        return result;
    }
}
