/*
 * Connects a Unity player activity to Firebase: on create it builds a FirebaseApp from string
 * resources, sets up Crashlytics, Analytics and Remote Config, and forwards any notification data
 * found in the launch intent. Unity then calls the static methods to fetch or listen for Remote
 * Config, read config values, log Analytics events and Crashlytics data, and request the messaging
 * token or installation ID. Asynchronous results go back through UnityPlayer.UnitySendMessage to
 * the GameObject named in gameObject. All state is held in static fields, so onCreate or init must
 * have set activity and context before the methods that post to the UI thread or register
 * activity-scoped listeners run.
 */
package com.ixlerel.android.firebase;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.remoteconfig.ConfigUpdate;
import com.google.firebase.remoteconfig.ConfigUpdateListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigException;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue;
import com.google.gson.Gson;
import com.ixlerel.UnityActivityListener;
import com.unity3d.player.UnityPlayer;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keep stops code shrinking from removing or renaming the class and its annotated members, which
 * are looked up by name. Apart from onCreate, onNewIntent and isGooglePlayServicesAvailable, every
 * member is static, so all instances share one set of Firebase handles and activity references.
 */
@Keep
public class FirebaseUnityActivity extends UnityActivityListener {

    /**
     * Created only once: onCreate skips initialization when this is already set, and the app is
     * registered under the project_id string as its name.
     */
    public static FirebaseApp mFirebaseApp;
    public static FirebaseRemoteConfig mFirebaseRemoteConfig;
    public static FirebaseAnalytics mFirebaseAnalytics;
    public static FirebaseCrashlytics mFirebaseCrashlytics;
    public static FirebaseMessaging mFirebaseMessaging;

    /**
     * Null until onCreate or init fills them from UnityPlayer.currentActivity. logEvent and
     * messagingServiceActivate use activity to post work to the UI thread, and the Remote Config
     * methods use it to scope their listeners.
     */
    public static Activity activity;
    public static Context context;
    public static Resources resources;
    public static String packageName;

    /**
     * Every UnitySendMessage here reads this field at send time, so changing it with setGameObject
     * also redirects callbacks that are still pending.
     */
    public static String gameObject = "LCP";  // Unity GameObject 名

    public static void setGameObject(String UnityGameObject) {
        gameObject = UnityGameObject;
    }

    public static String TAG = "[SDK]Firebase";

    /**
     * Returns the lowercase hex MD5 of the device's ANDROID_ID, or an empty string if anything in
     * the try fails. A null ID makes getBytes throw inside the try, which also yields an empty
     * string.
     */
    public static String getAndroidId(Context context) {
        String strId = "";
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        try {
            final MessageDigest digest = MessageDigest.getInstance("md5");
            digest.update(androidId.getBytes());
            final byte[] messageDigest = digest.digest();
            final StringBuilder buf = new StringBuilder();
            for (int i = 0; i < messageDigest.length; ++i) {
                // %02X on a byte prints its unsigned value, so -1 becomes "FF" and 10 becomes
                // "0A". The 16 digest bytes always give 32 characters.
                buf.append(String.format("%02X", messageDigest[i]));
            }
            strId = buf.toString().toLowerCase();
        } catch (Exception e) {
        }
        return strId;
    }

    /**
     * Last JSON built by extractFcmData. A later intent with extras overwrites it, a failed
     * extraction leaves it unchanged, and only clearStoredFcmData resets it to null.
     */
    public static String sExtractedFcmData = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        
        // The Firebase and resource handles below are taken from Unity's current activity and its
        // application context, not from this listener.
        activity = UnityPlayer.currentActivity;
        context = activity.getApplicationContext();
        resources = activity.getResources();
        packageName = activity.getPackageName();

        String project_id = ""; //PROJECT ID
        // getIdentifier returns 0 when the resource is not defined, and the value then stays an
        // empty string. The same lookup is repeated for the app ID and the API key.
        int id = resources.getIdentifier("project_id", "string", packageName);
        if(id != 0) project_id = resources.getString(id);
        Log.d(TAG, "project_id " + String.valueOf(project_id));

        String google_app_id = ""; //APP ID
        id = resources.getIdentifier("google_app_id", "string", packageName);
        if(id != 0) google_app_id = resources.getString(id);
        Log.d(TAG, "google_app_id " + String.valueOf(google_app_id));

        String google_api_key = ""; //KEY
        id = resources.getIdentifier("google_api_key", "string", packageName);
        if(id != 0) google_api_key = resources.getString(id);
        // Only the presence of the key is logged, never its value.
        Log.d(TAG, "google_api_key " + (google_api_key.isEmpty() ? "" : "***"));

        FirebaseOptions options = new FirebaseOptions.Builder()
                .setProjectId(project_id).setApplicationId(google_app_id).setApiKey(google_api_key).build();
        if(mFirebaseApp == null)
            mFirebaseApp = FirebaseApp.initializeApp(context, options, project_id);

        // The Crashlytics user ID defaults to the hashed ANDROID_ID from getAndroidId;
        // setCrashlyticsUserId can replace it later.
        mFirebaseCrashlytics = FirebaseCrashlytics.getInstance();
        String uid = getAndroidId(context);
        mFirebaseCrashlytics.setUserId(uid);
        Log.d(TAG, "FirebaseCrashlytics setUserId " + uid);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(mFirebaseApp.getApplicationContext());
        mFirebaseAnalytics.getAppInstanceId();
        mFirebaseAnalytics.setAnalyticsCollectionEnabled(true);

        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

        // fetchAndActivate will reuse cached values fetched less than 3600 seconds (one hour) ago;
        // remoteConfigFetch passes 0 to get around this.
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(3600)
                .build();
        mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings);

        // Handles launch intents, such as a notification tap that starts the app. Any exception is
        // only logged so that startup continues.
        try {
            Intent intent = activity.getIntent();
            if (intent != null && intent.getExtras() != null) {
                String jsonData = extractFcmData(intent);
                if (jsonData != null) {
                    UnityPlayer.UnitySendMessage(gameObject, "OnMessageReceived", jsonData);
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "FirebaseUnityActivity onCreate Exception " + e.getMessage());
        }
    }

    // インテントをJSON形式のStringに変換するメソッド
    public static String extractFcmData(Intent intent) {
        // Builds {"data":{...},"notification":{...}}, caches it in sExtractedFcmData and returns
        // it. It returns null when there are no extras or when building the JSON throws.
        Bundle extras = intent.getExtras();
        if (extras == null) {
            Log.d(TAG, "No extras found in Intent.");
            return null;
        }

        try {
            // データ構造を構築
            Map<String, Object> fcmData = new HashMap<>();

            // 第1層: data
            Map<String, String> dataLayer = new HashMap<>();
            // Every non-null extra is copied as its toString text, so the notification keys also
            // show up here under their raw names.
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                if (value != null) {
                    dataLayer.put(key, value.toString());
                }
            }
            fcmData.put("data", dataLayer);

            // 第1層: notification
            Map<String, String> notificationLayer = new HashMap<>();
            // title and body are added only when their keys exist, so "notification" can be an
            // empty object, but it is never left out.
            if (extras.containsKey("gcm.n.title")) {
                notificationLayer.put("title", extras.getString("gcm.n.title"));
            }
            if (extras.containsKey("gcm.n.body")) {
                notificationLayer.put("body", extras.getString("gcm.n.body"));
            }
            fcmData.put("notification", notificationLayer);

            // JSON 文字列に変換
            Gson gson = new Gson();
            sExtractedFcmData = gson.toJson(fcmData);

            // 保存されたデータをログに出力
            Log.d(TAG, "Constructed FCM data: " + sExtractedFcmData);

            return sExtractedFcmData; // JSON形式のFCM構造を返却
        } catch (Exception e) {
            Log.e(TAG, "Error constructing FCM data: " + e.getMessage());
            return null;
        }
    }

    // Notificationから渡されたデータを受け取る
    public static String getStoredFcmData() {
        // Lets Unity pull the payload later without clearing it, so repeated calls return the same
        // value until clearStoredFcmData.
        Log.d(TAG, "Providing stored FCM data to Unity: " + sExtractedFcmData);
        return sExtractedFcmData;
    }

    public static void clearStoredFcmData() {
        Log.d(TAG, "Clearing stored FCM data.");
        sExtractedFcmData = null;
    }

    /**
     * Called when an intent arrives while the activity already exists. It takes the same path as
     * onCreate, but without the surrounding try/catch.
     */
    @Override
    public void onNewIntent(Intent intent) {
        Log.d(TAG, "onNewIntent");
        if (intent != null && intent.getExtras() != null) {
            String jsonData = extractFcmData(intent);
            if (jsonData != null) {
                UnityPlayer.UnitySendMessage(gameObject, "OnMessageReceived", jsonData);
            }
        }
    }

    /**
     * Does nothing when there is no activity or it is finishing. Otherwise it creates the
     * messaging instance on the UI thread if needed and requests the token asynchronously.
     */
    @Keep
    public static void messagingServiceActivate() {

        if (activity == null || activity.isFinishing()) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            public void run() {
                if (mFirebaseMessaging == null)
                    mFirebaseMessaging = FirebaseMessaging.getInstance();

                mFirebaseMessaging.getToken()
                        .addOnCompleteListener(new OnCompleteListener<String>() {
                            @Override
                            public void onComplete(@NonNull Task<String> task) {
                                if (!task.isSuccessful()) {
                                    // On failure the code only logs a warning, so Unity never gets
                                    // OnMessagingServiceCompleteCallback.
                                    Log.w(TAG, "Fetching FCM registration token failed", task.getException());
                                    return;
                                }

                                // Get new FCM registration token
                                String token = task.getResult();

                                Log.d(TAG, token);
                                try {
                                    // The token is written to the "<package>.v2.playerprefs"
                                    // preferences under "__iid_token". commit is synchronous, so
                                    // the value is stored before Unity is notified.
                                    SharedPreferences prefs = context.getSharedPreferences(
                                            context.getPackageName()
                                                    + ".v2.playerprefs", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putString("__iid_token", token);
                                    editor.commit();
                                    Log.d(TAG, "IID_TOKEN Commit " + token);

                                    UnityPlayer.UnitySendMessage(gameObject, "OnMessagingServiceCompleteCallback", token);
                                } catch (Exception e) {
                                    Log.d(TAG, "IID_TOKEN Exception " + e.getMessage());
                                }
                            }
                        });
            }
        });
    }

    /**
     * Returns the Play services status code, where 0 (ConnectionResult.SUCCESS) means available.
     */
    @Keep
    public int isGooglePlayServicesAvailable(Context context) {
        return GoogleApiAvailabilityLight.getInstance().isGooglePlayServicesAvailable(context);
    }

    /**
     * Fills only the fields that are still null, from UnityPlayer.currentActivity. It does not
     * initialize any Firebase service, and it needs a current activity when activity is null.
     */
    @Keep
    public static void init() {
        Log.d(TAG, "firebase initialize start");

        if (activity == null) {
            activity = UnityPlayer.currentActivity;
        }
        if (context == null){
            context = activity.getApplicationContext();
        }

        if (resources == null){
            resources = activity.getResources();
        }
        if (packageName == null){
            packageName = activity.getPackageName();
        }
    }

    /**
     * Creates the Remote Config instance if onCreate has not, then fetches and activates while
     * honoring the minimum fetch interval.
     */
    @Keep
    public static void remoteConfigActivate() {
        if (mFirebaseRemoteConfig == null) {
            mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        }

        // Passing activity removes this listener when the activity stops, so a result that
        // completes after that is not forwarded.
        mFirebaseRemoteConfig.fetchAndActivate()
                .addOnCompleteListener(activity, new OnCompleteListener<Boolean>() {
                    @Override
                    public void onComplete(@NonNull Task<Boolean> task) {
                        if (task.isSuccessful()) {
                            try {
                                boolean updated = task.getResult();
                                Log.d(TAG, "Config params updated: " + updated);
                            } catch (Exception e) {
                                Log.d(TAG, "FirebaseRemoteConfig fetchAndActivate " + e.getMessage());
                            } finally {
                                // Runs even if getResult throws, so every successful task sends
                                // exactly one complete message.
                                Log.d(TAG, "FirebaseRemoteConfig fetchAndActivate Succeeded");
                                UnityPlayer.UnitySendMessage(gameObject, "OnRemoteConfigCompleteCallback", "");
                            }
                        } else {
                            Log.d(TAG, "FirebaseRemoteConfig fetchAndActivate Failed");
                            UnityPlayer.UnitySendMessage(gameObject, "OnRemoteConfigCompleteCallback", "");
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // A failed task also reaches the complete listener's else branch, so Unity
                        // gets both OnRemoteConfigCompleteCallback and
                        // OnRemoteConfigFailureCallback.
                        UnityPlayer.UnitySendMessage(gameObject, "OnRemoteConfigFailureCallback", "");
                    }
                });
    }

    /**
     * Forces a network fetch, then on success activates it with fetchAndActivate on the UI thread.
     * Each path ends by sending Unity a complete message, a failure message, or both.
     */
    @Keep
    public static void remoteConfigFetch() {
        if (mFirebaseRemoteConfig == null) {
            mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        }

        // A cache expiration of 0 seconds makes this fetch ignore the one-hour minimum interval.
        mFirebaseRemoteConfig.fetch(0)
                .addOnCompleteListener(activity, new OnCompleteListener<Void>() {
                    public void onComplete(@NonNull Task<Void> task) {
                        Boolean successful = task.isSuccessful();
                        Log.d(TAG, "FirebaseRemoteConfig fetch successful " + successful);
                        if (successful == true) {
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    // The values fetched just before are recent enough for
                                    // fetchAndActivate to activate them without waiting for the
                                    // interval.
                                    mFirebaseRemoteConfig.fetchAndActivate()
                                            .addOnCompleteListener(activity, new OnCompleteListener<Boolean>() {
                                                @Override
                                                public void onComplete(@NonNull Task<Boolean> task) {
                                                    Boolean successful = task.isSuccessful();
                                                    Log.d(TAG, "FirebaseRemoteConfig fetchAndActivate isSuccessful " + successful);

                                                    // Sent whether or not activation succeeded; Unity
                                                    // can only tell the two apart through the extra
                                                    // failure message.
                                                    UnityPlayer.UnitySendMessage(gameObject, "OnRemoteConfigCompleteCallback", "");
                                                }
                                            })
                                            .addOnFailureListener(new OnFailureListener() {
                                                public void onFailure(@NonNull Exception e) {
                                                    Log.d(TAG, "UnitySendMessage OnRemoteConfigFailureCallback");
                                                    UnityPlayer.UnitySendMessage(gameObject, "OnRemoteConfigFailureCallback", "");
                                                }
                                            });
                                }
                            });
                        } else {
                            // A failed fetch still sends the complete message here, and the outer
                            // failure listener adds OnRemoteConfigFailureCallback.
                            UnityPlayer.UnitySendMessage(gameObject, "OnRemoteConfigCompleteCallback", "");
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.d(TAG, "UnitySendMessage OnRemoteConfigFailureCallback");
                        UnityPlayer.UnitySendMessage(gameObject, "OnRemoteConfigFailureCallback", "");
                    }
                });
    }

    /**
     * Registers for real-time config updates. Each call adds another listener and discards the
     * returned registration, so calling it twice delivers each update twice.
     */
    @Keep
    public static void remoteConfigListen() {

        if (mFirebaseRemoteConfig == null) {
            mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        }

        mFirebaseRemoteConfig.addOnConfigUpdateListener(new ConfigUpdateListener() {
            public void onUpdate(ConfigUpdate configUpdate) {
                Set<String> updatedKeys = configUpdate.getUpdatedKeys();
                // The updated key names become a JSON array, for example {"a","b"} becomes
                // ["a","b"]; the order follows the set's iteration.
                String jsonString = (new JSONArray(updatedKeys)).toString();
                Log.d(TAG, "Updated keys: " + jsonString);
                // Activates the new values first, so Unity reading values in its callback sees
                // them. The message is sent when activate completes, whether it succeeded or not.
                mFirebaseRemoteConfig
                        .activate()
                        .addOnCompleteListener(new OnCompleteListener() {
                            public void onComplete(@NonNull Task task) {
                                Log.d(TAG, "OnRemoteConfigUpdateListener");
                                UnityPlayer.UnitySendMessage(gameObject, "OnRemoteConfigUpdateListener", jsonString);
                            }
                        });
            }

            public void onError(FirebaseRemoteConfigException error) {
                Log.d(TAG, "OnRemoteConfigErrorListener");
                Log.d(TAG, "Config update error with code: " + error.getCode().name(), error);
                // Unity receives only the error code's enum name, such as
                // CONFIG_UPDATE_STREAM_ERROR, not the message.
                UnityPlayer.UnitySendMessage(gameObject, "OnRemoteConfigErrorListener", error.getCode().name());
            }
        });
    }

    /**
     * These getters read active values and require mFirebaseRemoteConfig to be set by onCreate or
     * a remoteConfig method first. Keys that are absent return Remote Config's static defaults:
     * "", false, 0 or 0.0.
     */
    @Keep
    public static String getRemoteString(String param) {
        return mFirebaseRemoteConfig.getString(param);
    }

    @Keep
    public static boolean getRemoteBoolean(String param) {
        return mFirebaseRemoteConfig.getBoolean(param);
    }

    @Keep
    public static double getRemoteDouble(String param) {
        // Reads the raw value and converts it with asDouble.
        FirebaseRemoteConfigValue value = mFirebaseRemoteConfig.getValue(param);
        return value.asDouble();
    }

    @Keep
    public static long getRemoteLong(String param) {
        return mFirebaseRemoteConfig.getLong(param);
    }

    /**
     * Silently does nothing until onCreate has created the Analytics instance.
     */
    @Keep
    public static void setUserId(String userid) {
        if (mFirebaseAnalytics != null)
            mFirebaseAnalytics.setUserId(userid);
    }

    @Keep
    public static void setUserProperty(String config_name, String config_value) {
        if (mFirebaseAnalytics != null) {
            // A null name or value is dropped here rather than passed on to Analytics.
            if (config_name != null && config_value != null) {
                mFirebaseAnalytics.setUserProperty(config_name, config_value);
            }
        }
    }

    /**
     * Parses jsonString into an event Bundle on the UI thread and logs it. If the activity is
     * missing or finishing, or if the JSON fails to parse, the event is dropped and only the
     * exception is logged.
     */
    @Keep
    public static void logEvent(final String eventName, final String jsonString) {

        if (activity == null || activity.isFinishing()) {
            return;
        }

        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    Bundle parms = new Bundle();

                    try {
                        JSONObject jsonObject = new JSONObject(jsonString);
                        Iterator<String> keys = jsonObject.keys();
                        while(keys.hasNext()) {
                            String key = keys.next();
                            Object value = jsonObject.get(key);
                            // org.json reads {"lvl":3,"big":10000000000,"score":12.5,"ok":true} as
                            // Integer, Long, Double and Boolean. That gives putInt, putLong,
                            // putDouble, and putString with "true" in the final branch.
                            if(value instanceof Integer) {
                                int intValue = jsonObject.getInt(key);
                                parms.putInt(key, intValue);
                            } else if( value instanceof  Long) {
                                long longValue = jsonObject.getLong(key);
                                parms.putLong(key, longValue);
                            } else if(value instanceof Float || jsonObject.get(key) instanceof Double) {
                                double doubleValue = jsonObject.getDouble(key);
                                parms.putDouble(key, doubleValue);
                            } else {
                                String stringValue = jsonObject.getString(key);
                                parms.putString(key, stringValue);
                            }
                        }

                        // Only reached after every key has converted, so one bad value cancels the
                        // whole event.
                        logEventBundle(eventName, parms);

                    } catch (Exception e) {
                        Log.d(TAG, "LogEvent Exception " + e.getMessage());
                    }
                }
            });
        }
    }

    /**
     * Logs a ready-made Bundle; it is a no-op until Analytics exists.
     */
    public static void logEventBundle(String eventName, Bundle parms) {
        if (mFirebaseAnalytics != null) {
            mFirebaseAnalytics.logEvent(eventName, parms);
        }
    }

    @Keep
    public static void setCrashlyticsUserId(String userid) {
        if (mFirebaseCrashlytics != null)
            mFirebaseCrashlytics.setUserId(userid);
    }

    @Keep
    public static void logMessage(String description) {
        if (mFirebaseCrashlytics != null)
            mFirebaseCrashlytics.log(description);
    }

    /**
     * frames must be a JSON array of objects with class, method, file and line. They become the
     * stack trace of a new Exception carrying description, which is recorded as a non-fatal.
     */
    @Keep
    public final static void logException(String frames, String description) {
        if (mFirebaseCrashlytics != null) {
            try {
                JSONArray stackframes = new JSONArray(frames);
                Exception exception = new Exception(description);
                List<StackTraceElement> arrayList = new ArrayList<StackTraceElement>();
                for (int i = 0; i < stackframes.length(); i++) {
                    JSONObject frame = stackframes.getJSONObject(i);
                    String f_class = frame.getString("class");
                    String f_method = frame.getString("method");
                    String f_file = frame.getString("file");
                    int f_line = frame.getInt("line");
                    // Frames with an empty class, method or file are skipped. For example,
                    // [{"class":"A","method":"B","file":"A.cs","line":7},{"class":"","method":"C","file":"D","line":0}]
                    // keeps only A.B(A.cs:7). An empty array gives an empty trace.
                    if (!("".equalsIgnoreCase(f_class) || "".equalsIgnoreCase(f_method) || "".equalsIgnoreCase(f_file))) {
                        StackTraceElement stElement = new StackTraceElement(f_class,f_method,f_file,f_line);
                        arrayList.add(stElement);
                    }
                }
                exception.setStackTrace(arrayList.toArray(new StackTraceElement[arrayList.size()]));
                mFirebaseCrashlytics.recordException(exception);
                Log.d(TAG, "crashlytics record");
            } catch (Exception e) {
                // Malformed JSON or a missing frame key records the parsing exception itself in
                // place of the reported error.
                mFirebaseCrashlytics.recordException(e);
            }
        }
    }

    /**
     * This and the other setCustomKey variants do nothing until Crashlytics exists. The logged
     * text is the key, a space, and the value.
     */
    @Keep
    public static void setCustomKeyInt(String key, int value) {
        if (mFirebaseCrashlytics != null) {
            mFirebaseCrashlytics.setCustomKey(key, value);
            Log.d(TAG, key + " " + String.valueOf(value));
        }
    }

    @Keep
    public static void setCustomKeyLong(String key, long value) {
        if (mFirebaseCrashlytics != null) {
            mFirebaseCrashlytics.setCustomKey(key, value);
            Log.d(TAG, key + " " + String.valueOf(value));
        }
    }

    @Keep
    public static void setCustomKeyFloat(String key, float value) {
        if (mFirebaseCrashlytics != null) {
            mFirebaseCrashlytics.setCustomKey(key, value);
            Log.d(TAG, key + " " + String.valueOf(value));
        }
    }

    @Keep
    public static void setCustomKeyDouble(String key,  double value) {
        if (mFirebaseCrashlytics != null) {
            mFirebaseCrashlytics.setCustomKey(key, value);
            Log.d(TAG, key + " " + String.valueOf(value));
        }
    }

    @Keep
    public static void setCustomKeyString(String key, String value) {
        if (mFirebaseCrashlytics != null) {
            mFirebaseCrashlytics.setCustomKey(key, value);
            Log.d(TAG, key + " " + value);
        }
    }

    @Keep
    public static void setCustomKeyBool(String key, boolean value) {
        if (mFirebaseCrashlytics != null) {
            mFirebaseCrashlytics.setCustomKey(key, value);
            Log.d(TAG, key + " " + String.valueOf(value));
        }
    }

    // 個別のApp　Installation IDを取得する
    @Keep
    public static void tryGetFirebaseInstallationId() {
        // Sends the installation ID to Unity, or an empty string on failure, so the Unity side
        // must treat "" as failure. It does not depend on activity being set.
        FirebaseInstallations.getInstance().getId().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(@NonNull Task<String> task) {
                if (task.isSuccessful()) {
                    String installationId = task.getResult();
                    Log.d("Installations", "Installation ID: " + installationId);

                    // Unityに送信
                    UnityPlayer.UnitySendMessage(gameObject, "OnFirebaseInstallationIdCallback", installationId);
                } else {
                    Log.e("Installations", "Unable to get Installation ID");

                    // エラーハンドリングの場合も送信
                    UnityPlayer.UnitySendMessage(gameObject, "OnFirebaseInstallationIdCallback", "");
                }
            }
        });
    }

}
