/*
 * Robolectric tests that drive FirebaseUnityActivity's static entry points and check what reaches
 * analytics, Crashlytics, remote config, shared preferences and the Unity message list. Each test
 * launches the activity through Host, calls static methods, then waits on Host.awaitMessage for a
 * named callback or reads the recorded analytics and Crashlytics state. That static state is
 * shared by all tests, so reset() clears it before each one; without this a test could see an
 * earlier test's app, events or stored FCM data.
 */
package com.ixlerel.android.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.ixlerel.Host;
import com.ixlerel.OverrideUnityActivity;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FirebaseUnityActivityTest {
    /**
     * Tokens are checked in this shared preferences file, under "__iid_token" from activation and
     * "[MessagingService] __iid_token" from the service.
     */
    private static final String PLAYER_PREFS = "com.ixlerel.fishercat.v2.playerprefs";
    private final Application app = RuntimeEnvironment.getApplication();
    private FirebaseAnalytics analytics;
    private FirebaseCrashlytics crashlytics;

    /**
     * Runs before every test; the order of tests must not matter because all the state below is
     * static or a singleton.
     */
    @Before
    public void reset() {
        FirebaseApp.reset();
        // Cleared so the startup test can prove the first launch creates the app and a second
        // launch keeps it.
        FirebaseUnityActivity.mFirebaseApp = null;
        FirebaseRemoteConfig.reset();
        // Expected message strings such as "LCP OnRemoteConfigCompleteCallback " start with this
        // game object name.
        FirebaseUnityActivity.gameObject = "LCP";
        FirebaseUnityActivity.clearStoredFcmData();
        // The analytics and Crashlytics instances are fetched once per test and emptied, so index
        // 0 in their lists is always this test's first record.
        analytics = FirebaseAnalytics.getInstance(app);
        analytics.events.clear();
        analytics.userProperties.clear();
        crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.exceptions.clear();
        crashlytics.logs.clear();
        crashlytics.customKeys.clear();
    }

    @Test
    public void startUpInitialisesFirebaseOnceAndSendsLaunchNotification() throws Exception {
        // Set before launch because startup derives the Crashlytics user id from ANDROID_ID, as
        // the later assert shows.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "abc");
        // Collection starts off so the assert on collectionEnabled proves startup turns it on.
        analytics.setAnalyticsCollectionEnabled(false);
        // gcm.n.title and gcm.n.body are expected under "notification"; any other extra such as
        // "k" is expected under "data".
        Intent launch = new Intent().putExtra("gcm.n.title", "Hi").putExtra("gcm.n.body", "Come back").putExtra("k", "v");
        Host.launch(launch);

        // awaitMessage waits for the named Unity callback and returns the text it carried.
        JSONObject sent = new JSONObject(Host.awaitMessage("OnMessageReceived", 1));
        assertEquals("v", sent.getJSONObject("data").getString("k"));
        assertEquals("Hi", sent.getJSONObject("notification").getString("title"));
        assertEquals("Come back", sent.getJSONObject("notification").getString("body"));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", crashlytics.userId); // MD5 of "abc"
        assertTrue(analytics.collectionEnabled);
        // The startup log must show the app's name, project id and application id, and a remote
        // config fetch interval of 3600 seconds.
        assertTrue(logged("FirebaseApp", "name=placeholder-project projectId=placeholder-project applicationId=1:000000000000:android:0000000000000000"));
        assertTrue(logged("FirebaseRemoteConfig", "minimumFetchIntervalInSeconds=3600"));

        // A second launch must reuse the same FirebaseApp instance, not build another one.
        FirebaseApp first = FirebaseUnityActivity.mFirebaseApp;
        Host.launch();
        assertSame(first, FirebaseUnityActivity.mFirebaseApp);

        // With context null, init() takes the application as context but keeps a packageName
        // already set.
        FirebaseUnityActivity.context = null;
        FirebaseUnityActivity.packageName = "kept";
        FirebaseUnityActivity.init();
        assertSame(app, FirebaseUnityActivity.context);
        assertEquals("kept", FirebaseUnityActivity.packageName);
        // packageName is static and reset() does not restore it, so it is put back here for the
        // tests that follow.
        FirebaseUnityActivity.packageName = app.getPackageName();
    }

    @Test
    public void analyticsKeepsUserAndEvents() {
        Host.launch();
        FirebaseUnityActivity.setUserId("player-1");
        FirebaseUnityActivity.setUserProperty("tier", "gold");
        // Neither a null value nor a null name changes the properties: "tier" keeps "gold" and no
        // null key appears.
        FirebaseUnityActivity.setUserProperty("tier", null);
        FirebaseUnityActivity.setUserProperty(null, "x");
        Bundle b = new Bundle();
        b.putString("where", "menu");
        FirebaseUnityActivity.logEventBundle("open", b);

        assertEquals("player-1", analytics.userId);
        assertEquals(Collections.singletonMap("tier", "gold"), analytics.userProperties);
        assertEquals("open", analytics.events.get(0).first);
        assertEquals("menu", analytics.events.get(0).second.getString("where"));
    }

    @Test
    public void logEventTypesValuesAndDropsBadJson() {
        Host.launch();
        // Each JSON value keeps a type: 3 stays an Integer, 5000000000 is too big for int and
        // becomes a Long, 0.5 a Double, true the string "true", and the nested object its JSON
        // text.
        FirebaseUnityActivity.logEvent("level", "{\"lv\":3,\"score\":5000000000,\"r\":0.5,\"ok\":true,\"o\":{\"a\":1}}");
        // Malformed JSON and a null payload log nothing, so only one event is recorded.
        FirebaseUnityActivity.logEvent("bad", "{lv:");
        FirebaseUnityActivity.logEvent("none", null);
        // Lets pending work run before the event count is read.
        Host.idle();

        assertEquals(1, analytics.events.size());
        Bundle p = analytics.events.get(0).second;
        assertEquals(3, p.get("lv"));
        assertEquals(5000000000L, p.get("score"));
        assertEquals(0.5, p.get("r"));
        assertEquals("true", p.get("ok"));
        assertEquals("{\"a\":1}", p.get("o"));
    }

    @Test
    public void remoteConfigActivateAndFetchAnswerServerValues() {
        Host.launch();
        // Server values are strings; the typed getters must parse "true", "2.5" and "5000000000".
        FirebaseRemoteConfig.setServerValue("s", "hello");
        FirebaseRemoteConfig.setServerValue("b", "true");
        FirebaseRemoteConfig.setServerValue("d", "2.5");
        FirebaseRemoteConfig.setServerValue("l", "5000000000");
        FirebaseUnityActivity.remoteConfigActivate();
        // Activation ends with a Complete callback whose message is empty.
        assertEquals("", Host.awaitMessage("OnRemoteConfigCompleteCallback", 1));
        assertEquals("hello", FirebaseUnityActivity.getRemoteString("s"));
        assertTrue(FirebaseUnityActivity.getRemoteBoolean("b"));
        assertEquals(2.5, FirebaseUnityActivity.getRemoteDouble("d"), 0);
        assertEquals(5000000000L, FirebaseUnityActivity.getRemoteLong("l"));

        // Cleared so the wait below sees the fetch's own Complete message, not activation's.
        UnityPlayer.messages.clear();
        FirebaseRemoteConfig.setServerValue("s", "again");
        FirebaseUnityActivity.remoteConfigFetch();
        assertEquals("", Host.awaitMessage("OnRemoteConfigCompleteCallback", 1));
        assertEquals("again", FirebaseUnityActivity.getRemoteString("s"));
    }

    @Test
    public void updateListenerSendsChangedKeysAfterActivatingAndErrors() {
        Host.launch();
        // Once listening, new server values reach Unity as a JSON array of the changed keys, here
        // in the order a, b though b was set first.
        FirebaseUnityActivity.remoteConfigListen();
        FirebaseRemoteConfig.setServerValue("b", "1");
        FirebaseRemoteConfig.setServerValue("a", "x");

        assertEquals("[\"a\",\"b\"]", Host.awaitMessage("OnRemoteConfigUpdateListener", 1));
        // The new value is readable as soon as the message arrives, and the two changes give one
        // message.
        assertEquals("x", FirebaseUnityActivity.getRemoteString("a"));
        assertEquals(1, Host.messages().size());

        // The update error code is passed on unchanged as the message text.
        FirebaseRemoteConfig.sendUpdateError("CONFIG_UPDATE_NOT_FETCHED");
        assertEquals("CONFIG_UPDATE_NOT_FETCHED", Host.awaitMessage("OnRemoteConfigErrorListener", 1));
    }

    @Test
    public void failedFetchSendsCompleteAndFailure() {
        Host.launch();
        // A failed fetch sends Complete and then Failure, both with empty text, whether it was
        // started by fetch or by activate.
        FirebaseRemoteConfig.failNextFetch();
        FirebaseUnityActivity.remoteConfigFetch();
        Host.idle();
        assertEquals(Arrays.asList("LCP OnRemoteConfigCompleteCallback ", "LCP OnRemoteConfigFailureCallback "), Host.messages());

        UnityPlayer.messages.clear();
        FirebaseRemoteConfig.failNextFetch();
        FirebaseUnityActivity.remoteConfigActivate();
        Host.idle();
        assertEquals(Arrays.asList("LCP OnRemoteConfigCompleteCallback ", "LCP OnRemoteConfigFailureCallback "), Host.messages());
    }

    @Test
    public void crashlyticsKeepsKeysLogsAndExceptionFrames() {
        Host.launch();
        FirebaseUnityActivity.setCrashlyticsUserId("player-1");
        FirebaseUnityActivity.logMessage("entered level");
        // Each setter keeps its value's Java type; the map comparison would fail if, for example,
        // the long were stored as an int.
        FirebaseUnityActivity.setCustomKeyInt("i", 1);
        FirebaseUnityActivity.setCustomKeyLong("l", 2L);
        FirebaseUnityActivity.setCustomKeyFloat("f", 1.5f);
        FirebaseUnityActivity.setCustomKeyDouble("d", 2.5);
        FirebaseUnityActivity.setCustomKeyString("s", "v");
        FirebaseUnityActivity.setCustomKeyBool("b", true);
        // Of the four frames, only the one with class, method and file all non-empty reaches the
        // stack trace; the exception text becomes the message.
        FirebaseUnityActivity.logException("[{\"class\":\"Game\",\"method\":\"Tick\",\"file\":\"Game.cs\",\"line\":42},"
                + "{\"class\":\"\",\"method\":\"m\",\"file\":\"f.cs\",\"line\":1},{\"class\":\"C\",\"method\":\"\",\"file\":\"f.cs\",\"line\":2},"
                + "{\"class\":\"C\",\"method\":\"m\",\"file\":\"\",\"line\":3}]", "NullReferenceException");

        assertEquals("player-1", crashlytics.userId);
        assertEquals(Collections.singletonList("entered level"), crashlytics.logs);
        Map<String, Object> keys = new HashMap<>();
        keys.put("i", 1); keys.put("l", 2L); keys.put("f", 1.5f); keys.put("d", 2.5); keys.put("s", "v"); keys.put("b", true);
        assertEquals(keys, crashlytics.customKeys);
        Throwable t = crashlytics.exceptions.get(0);
        assertEquals("NullReferenceException", t.getMessage());
        assertEquals(Collections.singletonList(new StackTraceElement("Game", "Tick", "Game.cs", 42)), Arrays.asList(t.getStackTrace()));
    }

    @Test
    public void badFramesRecordTheParseException() {
        Host.launch();
        // A malformed array and a frame without "file" each record the JSONException instead of
        // the requested exception.
        FirebaseUnityActivity.logException("[{", "broken");
        FirebaseUnityActivity.logException("[{\"class\":\"Game\",\"method\":\"Tick\",\"line\":1}]", "no file");

        assertEquals(2, crashlytics.exceptions.size());
        for (Throwable t : crashlytics.exceptions) assertTrue(t instanceof JSONException);
    }

    @Test
    public void messagingStoresTokensAndDeliversMessages() throws Exception {
        // An intent with no gcm.n extras, so launch alone sends no OnMessageReceived.
        ActivityController<OverrideUnityActivity> controller = Host.launch(new Intent());
        OverrideUnityActivity activity = controller.get();
        // Activation sends the token to Unity and stores the same token under "__iid_token".
        FirebaseUnityActivity.messagingServiceActivate();
        String token = Host.awaitMessage("OnMessagingServiceCompleteCallback", 1);
        assertFalse(token.isEmpty());
        assertEquals(token, app.getSharedPreferences(PLAYER_PREFS, Context.MODE_PRIVATE).getString("__iid_token", null));

        MessagingService service = Robolectric.setupService(MessagingService.class);
        service.onNewToken("fresh");
        Map<String, String> data = new HashMap<>();
        data.put("CONFIG_STATE", "stale");
        data.put("gift", "gem");
        // The RemoteMessage arguments become data, notification, from, messageId, sentTime and ttl
        // in the JSON sent to Unity.
        service.onMessageReceived(new RemoteMessage(data, new RemoteMessage.Notification("T", "B", null, null, null), "sender", "m-1", 1000L, 60));
        JSONObject sent = new JSONObject(Host.awaitMessage("OnMessageReceived", 1));

        assertEquals("fresh", app.getSharedPreferences(PLAYER_PREFS, Context.MODE_PRIVATE).getString("[MessagingService] __iid_token", null));
        assertEquals("gem", sent.getJSONObject("data").getString("gift"));
        assertEquals("T", sent.getJSONObject("notification").getString("title"));
        assertEquals("B", sent.getJSONObject("notification").getString("body"));
        assertEquals("sender", sent.getString("from"));
        assertEquals("m-1", sent.getString("messageId"));
        assertEquals(1000L, sent.getLong("sentTime"));
        assertEquals(60, sent.getInt("ttl"));
        // The JSON kept by getStoredFcmData equals what was sent, and clearing it makes the getter
        // return null.
        assertEquals(sent.toString(), new JSONObject(FirebaseUnityActivity.getStoredFcmData()).toString());
        // A "CONFIG_STATE" of "stale" in the data sets CONFIG_STALE in the default preferences.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("CONFIG_STALE", false));
        FirebaseUnityActivity.clearStoredFcmData();
        assertNull(FirebaseUnityActivity.getStoredFcmData());

        UnityPlayer.messages.clear();
        // A new intent on the running activity is delivered the same way as the launch intent.
        controller.newIntent(new Intent().putExtra("gcm.n.title", "Later"));
        assertEquals("Later", new JSONObject(Host.awaitMessage("OnMessageReceived", 1)).getJSONObject("notification").getString("title"));
    }

    @Test
    public void tokenBeforeStartUpIsNotStored() {
        Host.launch();
        // A null context puts the code in its state before startup, so the token from onNewToken
        // is not written.
        FirebaseUnityActivity.context = null;
        Robolectric.setupService(MessagingService.class).onNewToken("early");
        Host.idle();

        assertNull(app.getSharedPreferences(PLAYER_PREFS, Context.MODE_PRIVATE).getString("[MessagingService] __iid_token", null));
    }

    @Test
    public void installationIdAndPlayServices() {
        OverrideUnityActivity activity = Host.launch();
        // Each call answers with the installation id; after FirebaseApp.reset() the callback still
        // comes, with empty text.
        FirebaseUnityActivity.tryGetFirebaseInstallationId();
        String id = Host.awaitMessage("OnFirebaseInstallationIdCallback", 1);
        assertFalse(id.isEmpty());

        UnityPlayer.messages.clear();
        FirebaseApp.reset();
        FirebaseUnityActivity.tryGetFirebaseInstallationId();
        assertEquals("", Host.awaitMessage("OnFirebaseInstallationIdCallback", 1));

        // Once the Play services package is installed, the check returns 0, the success code.
        Host.install("com.google.android.gms");
        assertEquals(0, new FirebaseUnityActivity().isGooglePlayServicesAvailable(activity));
    }

    /**
     * True when any log entry for the tag contains the text as a substring.
     */
    private static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) if (item.msg.contains(text)) return true;
        return false;
    }
}
