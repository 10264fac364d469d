/*
 * Bridges a Unity game to a guest sign-in backend on Android. Static entry points called from
 * Unity build a guest identity from Configure and the device locale, send it as URL-encoded JSON
 * in GET requests to the configured server, and report each outcome to the Unity object "LCP"
 * through UnitySendMessage. All state lives on a lazily created singleton: onCreate fills its
 * activity, context, application id and version, and later calls read them, so onCreate must run
 * before any call that touches activity or applicationId. Version-2 login chains token creation, a
 * migration lookup and a token-info lookup, storing migrationPlayer and then currentPlayer.
 */
package com.ixlerel.android;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.ixlerel.UnityActivityListener;
import com.ixlerel.android.auth.CreateTokenCallback;
import com.ixlerel.android.auth.LoginCallback;
import com.ixlerel.android.auth.TokenInfoCallback;
import com.ixlerel.android.model.GuestIdentity;
import com.ixlerel.android.model.State;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.unity3d.player.UnityPlayer;

import cz.msebera.android.httpclient.Header;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class CoreActivity extends UnityActivityListener {

    /**
     * Created on first use by getInstance; every static entry point reads and writes fields
     * through this one object.
     */
    private static CoreActivity coreActivity;
    /**
     * Tag for every Log.d call in this class.
     */
    public static String TAG = "LCP_CORE";

    /**
     * Null until onCreate stores the Unity activity here; toastShow, idToken, authData and
     * serverStatus dereference it to reach the UI thread.
     */
    public Activity activity = null;
    public Context context = null;
    public Resources resources = null;
    public String packageName = null;

    /**
     * Property
     */
    public String applicationId;
    /**
     * Replaced by the package versionName in onCreate and sent as the last path segment of the
     * serverStatus URL; stays "0.0.0" if the package lookup fails.
     */
    public String version = "0.0.0";
    /**
     * Set by a successful token-info lookup in loginProcess or loginProcessV2, cleared by logout,
     * and read by getPlayer.
     */
    public String currentPlayer;
    public LoginCallback loginCallback;
    /**
     * Set by the first, migration step of loginProcessV2; logout does not clear it.
     */
    public String migrationPlayer;
    public String authToken;
    /**
     * The object made here with new is separate from the activity Android constructs, which is why
     * onCreate writes into getInstance() rather than into this.
     */
    public static CoreActivity getInstance() {
        if(coreActivity == null) {
            coreActivity = new CoreActivity();
        }

        return coreActivity;
    }

    public static String getPlayer(){
        return getInstance().currentPlayer;
    }

    public static String getMigration(){
        return getInstance().migrationPlayer;
    }

    public static void init(){
        Log.d(TAG, "init");
    }

    /**
     * Gson returns null for empty input, so that case keeps the current Configure and only logs
     * both strings; JSON that does not parse throws from fromJson and is not caught here.
     */
    public static void configure(String config) {
        Gson gson = new Gson();
        Configure conf = gson.fromJson(config, Configure.class);
        if(conf == null) {
            String confStr = gson.toJson(Configure.getInstance());
            Log.d(TAG, "configString error " + config + " default config " + confStr);
        } else {
            Configure.setInstance(conf);
            Log.d(TAG, "configure " + gson.toJson(Configure.getInstance()));
        }
    }

    /**
     * The no-argument form always takes the version-2 path with its migration lookup.
     */
    public static void login()
    {
        CoreActivity.login(2);
    }

    /**
     * Toasts have to be built on the main thread, so the work is posted through the activity; text
     * and duration are captured by the Runnable.
     */
    public static void toastShow(String text){
        int duration = Toast.LENGTH_LONG;
        CoreActivity.getInstance().activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(CoreActivity.getInstance().activity,text, duration);
                toast.show();
            }
        });
    }

    /**
     * Only currentPlayer is reset; Unity is told with an empty message and no server call is made.
     */
    public static void logout()
    {
        CoreActivity instance = CoreActivity.getInstance();
        instance.currentPlayer = null;

        UnityPlayer.UnitySendMessage("LCP", "OnSignOutGuest", "");
    }

    public static void connectivityQueryAdd(String key, String value) {
        ConnectivityService.getInstance().enqueue(key, value);
    }

    /**
     * Version 1 goes to createToken, version 2 to createTokenV2; any other number builds and logs
     * the identity JSON but sends no request and no Unity message.
     */
    public static void login(int version) {
        Log.d(TAG, "login v" + version);

        Gson gson = new Gson();

        GuestIdentity identity = new GuestIdentity();
        // String.valueOf turns a null applicationId, as before onCreate, into the text "null"
        // instead of throwing.
        identity.application_id = String.valueOf(CoreActivity.getInstance().applicationId);
        identity.name = "";

        identity.device_unique_identifier = Configure.getInstance().deviceUniqueIdentifier;
        identity.platform = "GUEST";
        identity.environment = Configure.getInstance().environment;
        // Only the language part of the default locale is sent, e.g. "en" for en_US.
        identity.locale = Locale.getDefault().getLanguage();


        String json = gson.toJson(identity);
        Log.d(TAG, json );

        if (version == 1) {
            CoreActivity.createToken(json);
        } else if (version == 2) {
            CoreActivity.createTokenV2(json);
        }
    }

    /**
     * Builds the same guest identity as login but hands the raw token response to Unity instead of
     * resolving a player, so currentPlayer is left unchanged.
     */
    public static void idToken() {
        CoreActivity.getInstance().activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Gson gson = new Gson();

                GuestIdentity identity = new GuestIdentity();
                identity.application_id = String.valueOf(CoreActivity.getInstance().applicationId);
                identity.name = "";

                identity.device_unique_identifier = Configure.getInstance().deviceUniqueIdentifier;
                identity.platform = "GUEST";
                identity.environment = Configure.getInstance().environment;
                identity.locale = Locale.getDefault().getLanguage();

                String json = gson.toJson(identity);
                Log.d(TAG, json );

                // createIdToken passes the whole response body to onSuccess, so idToken is the
                // server's reply as text.
                CoreActivity.createIdToken(json, new CreateTokenCallback() {
                    @Override
                    public void onSuccess(final String idToken) {
                        final JSONObject obj = new JSONObject();
                        try {
                            obj.put("id_token", idToken);
                            obj.put("platform", "GUEST");

                            UnityPlayer.UnitySendMessage("LCP", "OnSignInAuthTokenGuest", obj.toString());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailed(String reason) {
                        Log.d(TAG, "guestIdToken " + reason);

                        // The reason here is the HTTP status code as a string, as passed on by
                        // createIdToken.
                        UnityPlayer.UnitySendMessage("LCP", "OnErrorAuthTokenGuest", reason);
                    }

                    @Override
                    public void onError(String reason) {
                        // onError carries the exception message from building the request, e.g.
                        // from URL encoding.
                        UnityPlayer.UnitySendMessage("LCP", "OnErrorAuthTokenGuest", reason);
                    }
                });
            }
        });
    }

    /**
     * Like idToken, but the payload pairs the token with the base64 state blob instead of the
     * platform, and results go to the AuthData message names.
     */
    public static void authData() {
        // Created outside the Runnable and captured by it, so one Gson serves both the identity
        // and the state.
        Gson gson = new Gson();

        final CoreActivity instance = CoreActivity.getInstance();


        instance.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String applicationId = String.valueOf(instance.applicationId);
                final GuestIdentity identity = new GuestIdentity();
                identity.application_id = applicationId;
                identity.name = "";

                identity.device_unique_identifier = Configure.getInstance().deviceUniqueIdentifier;
                identity.platform = "GUEST";
                identity.environment = Configure.getInstance().environment;
                identity.locale = Locale.getDefault().getLanguage();

                String json = gson.toJson(identity);
                Log.d(TAG, json );

                State state = new State();
                state.application_id = String.valueOf(instance.applicationId);
                state.device_unique_identifier = Configure.getInstance().deviceUniqueIdentifier;
                // valueOf needs the configured environment to equal a constant name exactly, case
                // included; any other string throws IllegalArgumentException, and here it would
                // surface on the UI thread.
                state.environment = State.EnvironmentType.valueOf(Configure.getInstance().environment);
                state.platform = State.PlatformType.GUEST;
                String stateString = gson.toJson(state);
                // Base64.DEFAULT breaks lines every 76 output characters and ends with a newline;
                // e.g. 100 bytes of state JSON give 136 characters with one break inside, and
                // stripping the breaks keeps the value on one line for the JSON payload.
                final String stateBase64 = new String(Base64.encode(stateString.getBytes(), Base64.DEFAULT)).replaceAll("[\n\r]", "");

                CoreActivity.createIdToken(json, new CreateTokenCallback() {
                    @Override
                    public void onSuccess(final String idToken) {
                        final JSONObject obj = new JSONObject();
                        try {
                            obj.put("id_token", idToken);
                            obj.put("state", stateBase64);
                            UnityPlayer.UnitySendMessage("LCP", "OnSignInAuthDataGuest", obj.toString());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailed(String reason) {
                        Log.d(TAG, "guestIdToken " + reason);
                        UnityPlayer.UnitySendMessage("LCP", "OnErrorAuthDataGuest", reason);
                    }

                    @Override
                    public void onError(String reason) {
                        UnityPlayer.UnitySendMessage("LCP", "OnErrorAuthDataGuest", reason);
                    }
                });
            }
        });


    }

    /**
     * Sends GET {url}/status/{applicationId}/{version}; the response body goes to
     * OnServerStatusSuccess, a failing HTTP status to OnServerStatusFailed, and an exception while
     * building the request to OnServerStatusError.
     */
    public static void serverStatus() {
        CoreActivity instance = CoreActivity.getInstance();

        instance.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Re-read inside the Runnable; the outer local is used only to reach the
                    // activity.
                    CoreActivity instance = CoreActivity.getInstance();

                    String url = Configure.getInstance().getUrl() + "/status/" + instance.applicationId + "/" + instance.version;
                    Log.d(TAG, url);
                    AsyncHttpClient client = new AsyncHttpClient();
                    client.get(url, new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                            String body = new String(responseBody);
                            UnityPlayer.UnitySendMessage("LCP", "OnServerStatusSuccess", body);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                            UnityPlayer.UnitySendMessage("LCP", "OnServerStatusFailed", String.valueOf(statusCode));
                        }
                    });
                } catch (Exception e) {
                    UnityPlayer.UnitySendMessage("LCP", "OnServerStatusError", e.getMessage());
                }
            }
        });

    }

    /**
     * Sends the same create_token request as createTokenV2 but resolves the player through
     * loginProcess with the V1 token-info endpoint, skipping the migration step.
     */
    @Deprecated
    public static void createToken(String json) {
        Gson gson = new Gson();

        final CoreActivity instance = CoreActivity.getInstance();
        State state = new State();
        state.application_id = String.valueOf(instance.applicationId);
        state.device_unique_identifier = Configure.getInstance().deviceUniqueIdentifier;
        state.environment = State.EnvironmentType.valueOf(Configure.getInstance().environment);
        state.platform = State.PlatformType.GUEST;
        // The state carries application id, device id, environment and platform; the same fields
        // are rebuilt in authData and createTokenV2.
        String stateString = gson.toJson(state);

        final String stateBase64 = new String(Base64.encode(stateString.getBytes(), Base64.DEFAULT)).replaceAll("[\n\r]", "");  //base64 Encoding

        try {
            // URLEncoder.encode with a charset name declares a checked exception, which is what
            // the surrounding try is for; the identity JSON travels in the json query parameter.
            String url = Configure.getInstance().getUrl() + "/v2/create_token?sub=guestlogin&json=" + URLEncoder.encode(json, "utf-8");
            Log.d(TAG, url);

            AsyncHttpClient client = new AsyncHttpClient();
            client.get(url, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    String response = new String(responseBody);
                    // stateBase64 is final so the anonymous handler can capture it.
                    loginProcess(response, stateBase64);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // Only the HTTP status code reaches Unity; the response body and error are
                    // dropped.
                    UnityPlayer.UnitySendMessage("LCP", "OnFailureGuest", String.valueOf(statusCode));
                }
            });
        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
        }
    }

    /**
     * Current guest login step one: creates the token, then hands the raw response and the encoded
     * state to loginProcessV2.
     */
    public static void createTokenV2(String json) {
        Gson gson = new Gson();

        final CoreActivity instance = CoreActivity.getInstance();
        State state = new State();
        state.application_id = String.valueOf(instance.applicationId);
        state.device_unique_identifier = Configure.getInstance().deviceUniqueIdentifier;
        state.environment = State.EnvironmentType.valueOf(Configure.getInstance().environment);
        state.platform = State.PlatformType.GUEST;
        String stateString = gson.toJson(state);

        final String stateBase64 = new String(Base64.encode(stateString.getBytes(), Base64.DEFAULT)).replaceAll("[\n\r]", "");  //base64 Encoding

        try {
            String url = Configure.getInstance().getUrl() + "/v2/create_token?sub=guestlogin&json=" + URLEncoder.encode(json, "utf-8");
            Log.d(TAG, url);

            AsyncHttpClient client = new AsyncHttpClient();
            client.get(url, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    String response = new String(responseBody);
                    loginProcessV2(response, stateBase64);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    UnityPlayer.UnitySendMessage("LCP", "OnFailureGuest", String.valueOf(statusCode));
                }
            });
        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
        }
    }

    /**
     * Shared token request for idToken and authData; exactly one callback method fires per call:
     * onSuccess with the body text, onFailed with the status code, or onError if the request could
     * not be built.
     */
    public static void createIdToken(String json, final CreateTokenCallback createTokenCallback) {
        try {
            String url = Configure.getInstance().getUrl() + "/v2/create_token?sub=guestlogin&json=" + URLEncoder.encode(json, "utf-8");
            Log.d(TAG, url);

            AsyncHttpClient client = new AsyncHttpClient();
            client.get(url, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    String response = new String(responseBody);

                    createTokenCallback.onSuccess(response);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    createTokenCallback.onFailed(String.valueOf(statusCode));
                }
            });
        } catch (Exception e) {
            createTokenCallback.onError(e.getMessage());
        }
    }

    /**
     * Wraps the token and state into {"id_token", "state"}, posts it through Core.tokeninfo with
     * the V1 endpoint, and on success stores the player id and forwards that same JSON to
     * OnSignInGuest.
     */
    @Deprecated
    public static void loginProcess(String response, final String stateBase64) {
        final JSONObject obj = new JSONObject();
        try {
            obj.put("id_token", response);
            obj.put("state", stateBase64);

        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
        }

        // The JSON is sent even if a put above threw, in which case it may lack fields.
        Core.tokeninfo(CoreActivity.getInstance().activity, Configure.getInstance().getUrl(), Core.apiTokenInfoV1, obj.toString(), new TokenInfoCallback() {
            @Override
            public void onSuccess(String playerId) {
                CoreActivity.getInstance().currentPlayer = playerId;
                UnityPlayer.UnitySendMessage("LCP", "OnSignInGuest", obj.toString());
            }

            @Override
            public void onFailed(String reason) {
                Log.d(TAG, "guestLogin onFailed " + reason);
                UnityPlayer.UnitySendMessage("LCP", "OnFailureGuest", reason);
            }

            @Override
            public void onError(String reason) {
                Log.d(TAG, "guestLogin OnError " + reason);
                UnityPlayer.UnitySendMessage("LCP", "OnErrorGuest", reason);
            }
        });
    }

    /**
     * Two chained lookups with the same payload: the migration endpoint runs first, and only its
     * success starts the V2 token-info lookup, so currentPlayer is set only after both succeed.
     */
    public static void loginProcessV2(String tokenJwt, String stateBase64) {
        final JSONObject obj = new JSONObject();
        try {
            obj.put("id_token", tokenJwt);
            obj.put("state", stateBase64);

        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
        }

        Core.tokeninfo(CoreActivity.getInstance().activity, Configure.getInstance().getUrl(), Core.apiMigration, obj.toString(), new TokenInfoCallback() {
            @Override
            public void onSuccess(String migratePlayerId) {
                CoreActivity.getInstance().migrationPlayer = migratePlayerId;
                // Nested so the second request starts only after migrationPlayer has been stored.
                Core.tokeninfo(CoreActivity.getInstance().activity, Configure.getInstance().getUrl(), Core.apiTokenInfoV2, obj.toString(), new TokenInfoCallback() {
                    @Override
                    public void onSuccess(String playerId) {
                        CoreActivity.getInstance().currentPlayer = playerId;
                        // Unity receives the token-and-state JSON, not the player id; it reads the
                        // id back through getPlayer.
                        UnityPlayer.UnitySendMessage("LCP", "OnSignInGuest", obj.toString());
                    }

                    @Override
                    public void onFailed(String reason) {
                        Log.d(TAG, "guestLogin onFailed " + reason);
                        UnityPlayer.UnitySendMessage("LCP", "OnFailureGuest", reason);
                    }

                    @Override
                    public void onError(String reason) {
                        Log.d(TAG, "guestLogin OnError " + reason);
                        UnityPlayer.UnitySendMessage("LCP", "OnErrorGuest", reason);
                    }
                });
            }

            @Override
            public void onFailed(String reason) {
                // A failed migration step ends the chain with the same message names the second
                // step uses, so Unity cannot tell which step failed.
                UnityPlayer.UnitySendMessage("LCP", "OnFailureGuest", reason);
            }

            @Override
            public void onError(String reason) {
                UnityPlayer.UnitySendMessage("LCP", "OnErrorGuest", reason);
            }
        });
    }

    /**
     * Returns the first non-loopback address of the requested family in interface enumeration
     * order; an address counts as IPv4 when its text has no colon.
     */
    public static String getIpAddress(boolean useIPv4) {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        String sAddr = addr.getHostAddress();
                        boolean isIPv4 = sAddr.indexOf(':')<0;

                        if (useIPv4) {
                            if (isIPv4)
                                return sAddr;
                        } else {
                            if (!isIPv4) {
                                int delim = sAddr.indexOf('%'); // drop ip6 zone suffix
                                // E.g. "fe80::1a2b%wlan0" becomes "FE80::1A2B"; an address without
                                // '%' is only uppercased.
                                return delim<0 ? sAddr.toUpperCase() : sAddr.substring(0, delim).toUpperCase();
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) { } // for now eat exceptions

        // Reached when no address matches or enumeration throws; the loopback address of the
        // requested family is the fallback.
        return useIPv4 ? "127.0.0.1" : "::1";
    }

    /**
     * Fills the singleton from UnityPlayer.currentActivity; everything below depends on that
     * activity being present when this runs.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");

        CoreActivity.getInstance().activity = UnityPlayer.currentActivity;
        CoreActivity.getInstance().context = CoreActivity.getInstance().activity.getApplicationContext();
        CoreActivity.getInstance().resources = CoreActivity.getInstance().activity.getResources();
        CoreActivity.getInstance().packageName = CoreActivity.getInstance().activity.getPackageName();

        Resources res = CoreActivity.getInstance().activity.getResources();
        // getIdentifier returns 0 when the package has no string resource named application_id,
        // and getString(0) then throws Resources.NotFoundException, so that resource must exist.
        String applicationId = res.getString(res.getIdentifier("application_id", "string", CoreActivity.getInstance().packageName));
        CoreActivity.getInstance().applicationId = applicationId;

        try {
            PackageInfo pInfo = CoreActivity.getInstance().context.getPackageManager().getPackageInfo(CoreActivity.getInstance().context.getPackageName(), 0);
            // Used as the version segment of the serverStatus URL.
            CoreActivity.getInstance().version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(TAG, e.getMessage());
            CoreActivity.getInstance().version = "0.0.0";
        }

        // connectivityQueryAdd enqueues into this service, so onCreate has to run before Unity
        // calls it.
        ConnectivityService.getInstance().init("YOUR_16_CHAR_KEY");
    }
}
