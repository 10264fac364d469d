/*
 * Robolectric tests of browser-based sign-in with Google and Apple through AuthUnityActivity and
 * AuthWeb. install registers a package that opens https links and offers a Custom Tabs service,
 * which makes a browser available. A sign-in opens the browser for a result (101 for Google, 102
 * for Apple); answer plays the browser's reply, and assertMessages checks and then clears the
 * AuthWeb messages sent to "LCP". A successful sign-in keeps an auth state under
 * "__auth_state_google" or "__auth_state_apple". While that state is kept, the next sign-in
 * refreshes without the browser: Google directly, and Apple by posting to the GameServer token
 * path set through setAppleTokenEndpoint. A failed refresh or a cleared or unreadable state sends
 * the next sign-in back to the browser.
 */
package com.ixlerel.android.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.ixlerel.Host;
import com.ixlerel.OverrideUnityActivity;
import com.ixlerel.stubs.GameServer;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AuthWebTest {
    /**
     * The Apple service id is appended to the caller's state after a '|'.
     */
    private static final String APPLE_ID = "com.ixlerel.fishercat.signin";
    private static final String GOOGLE_ID = "000000000000-placeholder.apps.googleusercontent.com";
    private OverrideUnityActivity activity;

    @Before
    public void setUp() {
        activity = Host.launch();
        AuthUnityActivity.setGameObject("LCP");
        // Clearing the messages afterwards leaves only the test's own messages to check.
        AuthUnityActivity.init();
        UnityPlayer.messages.clear();
    }

    @Test
    public void googleSignInExchangesTheCodeThenRefreshesWithoutBrowser() {
        install("com.android.chrome");
        AuthUnityActivity.authWebGoogle("s1");
        ShadowActivity.IntentForResult opened = opened(101);
        Uri uri = opened.intent.getData();
        // With the query stripped, the URI must be exactly the Google authorisation endpoint.
        assertEquals("https://accounts.google.com/o/oauth2/auth", uri.buildUpon().clearQuery().build().toString());
        assertEquals(GOOGLE_ID, uri.getQueryParameter("client_id"));
        assertEquals("com.ixlerel.fishercat:/oauth2callback", uri.getQueryParameter("redirect_uri"));
        assertEquals("openid profile email", uri.getQueryParameter("scope"));
        // For Google, the caller's state goes into the URL unchanged.
        assertEquals("s1", uri.getQueryParameter("state"));

        answer(opened, Activity.RESULT_OK, "code", "c1", "state", "s1");
        // The code c1 is exchanged for an id token built from the client id and the code.
        assertMessages("OnProcessAuthWeb ", "OnSuccessAuthWeb {\"id_token\":\"idt-" + GOOGLE_ID + "-c1\",\"state\":\"s1\"}", "OnCompleteAuthWeb ");

        AuthUnityActivity.authWebGoogle("s2");
        Host.idle();
        // A kept state makes the second call refresh, so no browser activity is started.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // The refreshed token ends in "rt-c1", and the state reported is the kept "s1", not the
        // new "s2".
        assertMessages("OnSuccessAuthWeb {\"id_token\":\"idt-" + GOOGLE_ID + "-rt-c1\",\"state\":\"s1\"}", "OnCompleteAuthWeb ");
    }

    @Test
    public void appleSignInKeepsTheStateThenRefreshesAtTheTokenEndpoint() {
        GameServer server = GameServer.start();
        try {
            appleSignIn(server, "a1");
            AuthUnityActivity.authWebApple("a2");
            assertTrue(Host.await(() -> Host.messages().contains("LCP OnCompleteAuthWeb "), 10));
            // The first POST to the token endpoint is the refresh; its body is Base64 of a form.
            String body = server.requests(GameServer.APPLE_TOKEN_PATH).stream().filter(r -> r.method.equals("POST")).findFirst().get().body;
            // Refreshing sends the sign-in code c1 as the refresh token, along with the kept state
            // "a1|" plus the service id.
            assertEquals("refresh_token=c1&state=a1|" + APPLE_ID, new String(Base64.getDecoder().decode(body), StandardCharsets.UTF_8));
            // The token the server returns carries the URL-safe Base64 of the service id and of
            // the code, and the state is again the kept "a1".
            assertMessages("OnSuccessAuthWeb {\"id_token\":\"apple." + b64url(APPLE_ID) + "." + b64url("c1") + "\",\"state\":\"a1\"}", "OnCompleteAuthWeb ");
        } finally {
            server.stop();
        }
    }

    @Test
    public void refusedAppleRefreshFails() {
        GameServer server = GameServer.start();
        try {
            appleSignIn(server, "a1");
            // From here on the token endpoint answers 500.
            server.refuse(GameServer.APPLE_TOKEN_PATH, 500);
            AuthUnityActivity.authWebApple("a2");
            assertTrue(Host.await(() -> Host.messages().contains("LCP OnCompleteAuthWeb "), 10));
            assertMessages("OnFailureAuthWeb AUTH_FAILED", "OnCompleteAuthWeb ");
        } finally {
            server.stop();
        }
    }

    @Test
    public void refusedGoogleRefreshFailsAndTheNextSignInOpensTheBrowser() throws Exception {
        install("com.android.chrome");
        AuthUnityActivity.authWebGoogle("s1");
        answer(opened(101), Activity.RESULT_OK, "code", "c1", "state", "s1");
        UnityPlayer.messages.clear();
        // The kept refresh token is one the provider no longer takes.
        JSONObject kept = new JSONObject(AuthWeb.getInstance().restoreAuthState("__auth_state_google").jsonSerializeString());
        // Blanks its refresh token so the next refresh is rejected.
        AuthWeb.getInstance().setTestAuthState("__auth_state_google", kept.put("refreshToken", "").toString());

        AuthUnityActivity.authWebGoogle("s2");
        Host.idle();
        assertMessages("OnFailureAuthWeb AUTH_FAILED", "OnCompleteAuthWeb ");
        AuthUnityActivity.authWebGoogle("s3");
        // After the failed refresh the kept state no longer counts, so this sign-in opens the
        // browser with its own state, "s3".
        assertEquals("s3", opened(101).intent.getData().getQueryParameter("state"));
    }

    @Test
    public void cancelledBrowserSendsCancel() {
        install("com.android.chrome");
        AuthUnityActivity.authWebGoogle("s1");
        answer(opened(101), Activity.RESULT_CANCELED);
        AuthUnityActivity.authWebApple("a1");
        answer(opened(102), Activity.RESULT_CANCELED);
        // A cancelled browser sends only OnCancelAuthWeb, with no completion message.
        assertMessages("OnCancelAuthWeb ", "OnCancelAuthWeb ");
    }

    @Test
    public void withoutBrowserSignInFails() {
        AuthUnityActivity.authWebGoogle("s1");
        AuthUnityActivity.authWebApple("a1");
        Host.idle();
        // With no browser installed, neither provider starts an activity.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertMessages("OnFailureAuthWeb BROWSER_NOT_AVAILABLE", "OnCompleteAuthWeb ",
                "OnFailureAuthWeb BROWSER_NOT_AVAILABLE", "OnCompleteAuthWeb ");
    }

    @Test
    public void samsungOnlyDialogButtons() {
        // Only this browser package is installed, so each sign-in shows a dialog first.
        install("com.sec.android.app.sbrowser");
        AuthUnityActivity.authWebGoogle("s1");
        press(AlertDialog.BUTTON_POSITIVE);
        // The positive button opens the store page for the com.android.chrome package; the -1
        // request code marks a plain start, not one for a result.
        assertEquals("market://details?id=com.android.chrome", opened(-1).intent.getDataString());
        assertMessages("OnFailureAuthWeb BROWSER_INSTALL_REQUESTED", "OnCompleteAuthWeb ");

        AuthUnityActivity.authWebGoogle("s2");
        press(AlertDialog.BUTTON_NEGATIVE);
        // The negative button fails as if no browser were available.
        assertMessages("OnFailureAuthWeb BROWSER_NOT_AVAILABLE", "OnCompleteAuthWeb ");

        AuthUnityActivity.authWebApple("a3");
        press(AlertDialog.BUTTON_NEUTRAL);
        ShadowActivity.IntentForResult opened = opened(102);
        // The neutral button signs in with the installed browser itself; no message is sent until
        // that browser answers.
        assertEquals("com.sec.android.app.sbrowser", opened.intent.getPackage());
        assertMessages();
    }

    @Test
    public void keptStateIsAnsweredUntilCleared() {
        // No sign-in has happened yet in this test, so no state is kept.
        assertNull(AuthUnityActivity.getAuthorizationState("__auth_state_apple"));
        GameServer server = GameServer.start();
        try {
            appleSignIn(server, "a1");
            // The kept state answers the caller's part of the state, before the '|'.
            assertEquals("a1", AuthUnityActivity.getAuthorizationState("__auth_state_apple"));
            assertNull(AuthUnityActivity.getAuthorizationState("__auth_state_google"));
            AuthUnityActivity.clearAuthorizationState("__auth_state_apple");
            assertNull(AuthUnityActivity.getAuthorizationState("__auth_state_apple"));
            AuthUnityActivity.authWebApple("a2");
            // Once the state is cleared, the sign-in opens the browser again, and its state still
            // ends with the service id after the '|'.
            assertEquals(APPLE_ID, opened(102).intent.getData().getQueryParameter("state").split("\\|")[1]);
        } finally {
            server.stop();
        }
    }

    @Test
    public void unreadableKeptStateCountsAsNone() {
        install("com.android.chrome");
        // A kept value that is not JSON is treated as no state: no state is answered, and sign-in
        // goes to the browser.
        AuthWeb.getInstance().setTestAuthState("__auth_state_google", "not json");
        assertNull(AuthUnityActivity.getAuthorizationState("__auth_state_google"));
        AuthUnityActivity.authWebGoogle("s1");
        assertEquals("s1", opened(101).intent.getData().getQueryParameter("state"));
    }

    @Test
    public void resultBeforeInitIsIgnored() throws Exception {
        // The private static init flag is reset by reflection so that results for both request
        // codes arrive as if init had not run.
        Field isInit = AuthUnityActivity.class.getDeclaredField("isInit");
        isInit.setAccessible(true);
        isInit.set(null, false);
        activity.onActivityResult(101, Activity.RESULT_CANCELED, new Intent());
        activity.onActivityResult(102, Activity.RESULT_CANCELED, new Intent());
        assertMessages();
    }

    @Test
    public void unityEntryPoints() throws Exception {
        Field google = AuthUnityActivity.class.getDeclaredField("authGoogleClientId");
        google.setAccessible(true);
        // With the client id cleared, onCreateEvent has to load it again.
        google.set(null, null);
        AuthUnityActivity.onCreateEvent();
        assertEquals(GOOGLE_ID, google.get(null));

        // The JSON describes an intent to start: its action, its data and its extras, each extra
        // stored as a string, so 5 becomes "5".
        AuthUnityActivity.onNewIntentEvent("{\"action\":\"android.intent.action.VIEW\",\"dataString\":\"https://x.example/a\",\"extras\":{\"k\":\"v\",\"n\":5}}");
        // Malformed JSON starts nothing, which the final check on started activities confirms.
        AuthUnityActivity.onNewIntentEvent("{bad");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://x.example/a", started.getDataString());
        assertEquals("v", started.getStringExtra("k"));
        assertEquals("5", started.getStringExtra("n"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // 100 characters, longer than 76, so the check also shows that the encoding has no line
        // breaks.
        String longText = String.join("", Collections.nCopies(10, "0123456789"));
        assertEquals(Base64.getEncoder().encodeToString(longText.getBytes()), AuthUnityActivity.stringToBase64Encode(longText));
        // null encodes to "".
        assertEquals("", AuthUnityActivity.stringToBase64Encode(null));
    }

    /** Signs in with Apple through the browser against the server's token endpoint; clears the messages. */
    private void appleSignIn(GameServer server, String state) {
        install("com.android.chrome");
        AuthUnityActivity.setAppleTokenEndpoint(server.url() + GameServer.APPLE_TOKEN_PATH);
        AuthUnityActivity.authWebApple(state);
        ShadowActivity.IntentForResult opened = opened(102);
        Uri uri = opened.intent.getData();
        // The state sent to Apple is the caller's state, a '|', and the service id.
        assertEquals(state + "|" + APPLE_ID, uri.getQueryParameter("state"));
        // The reply is posted to the token endpoint, which is also the redirect URI.
        assertEquals("form_post", uri.getQueryParameter("response_mode"));
        assertEquals(server.url() + GameServer.APPLE_TOKEN_PATH, uri.getQueryParameter("redirect_uri"));
        answer(opened, Activity.RESULT_OK, "state", state + "|" + APPLE_ID, "id_token", "idt-apple", "code", "c1");
        // The id token passes through unchanged, and only the caller's part of the state is
        // reported.
        assertMessages("OnProcessAuthWeb ", "OnSuccessAuthWeb {\"id_token\":\"idt-apple\",\"state\":\"" + state + "\"}", "OnCompleteAuthWeb ");
    }

    private ShadowActivity.IntentForResult opened(int requestCode) {
        // Runs posted work first so the browser launch has been recorded; the method throws if
        // nothing was started.
        Host.idle();
        ShadowActivity.IntentForResult opened = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, opened.requestCode);
        return opened;
    }

    /** The browser's answer: the started intent's extras plus the given ones. */
    private void answer(ShadowActivity.IntentForResult opened, int resultCode, String... extras) {
        Intent data = new Intent().putExtras(opened.intent.getExtras());
        // Extras come in key and value pairs, so the array length must be even.
        for (int i = 0; i < extras.length; i += 2) data.putExtra(extras[i], extras[i + 1]);
        shadowOf(activity).receiveResult(opened.intent, resultCode, data);
        Host.idle();
    }

    private void press(int which) {
        Host.idle();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(which).performClick();
        Host.idle();
    }

    /** Asserts the sign-in messages to "LCP" since the last call, then forgets them. */
    private static void assertMessages(String... expected) {
        List<String> got = new ArrayList<>();
        // Keeps only sign-in messages, so any other message to Unity is ignored.
        for (String m : Host.messages()) if (m.contains("AuthWeb ")) got.add(m);
        List<String> want = new ArrayList<>();
        for (String e : expected) want.add("LCP " + e);
        assertEquals(want, got);
        UnityPlayer.messages.clear();
    }

    private static String b64url(String s) {
        // URL-safe and without padding, e.g. "c1" encodes to "YzE".
        return Base64.getUrlEncoder().withoutPadding().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    private void install(String pkg) {
        ShadowPackageManager pm = shadowOf(activity.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        pm.installPackage(info);
        ComponentName browser = new ComponentName(pkg, pkg + ".Browser");
        // Registers an activity for https VIEW links in the browsable category, and a Custom Tabs
        // service, under the given package.
        pm.addActivityIfNotPresent(browser);
        IntentFilter links = new IntentFilter(Intent.ACTION_VIEW);
        links.addCategory(Intent.CATEGORY_BROWSABLE);
        links.addDataScheme("https");
        pm.addIntentFilterForActivity(browser, links);
        ComponentName tabs = new ComponentName(pkg, pkg + ".CustomTabsService");
        pm.addServiceIfNotPresent(tabs);
        pm.addIntentFilterForService(tabs, new IntentFilter("android.support.customtabs.action.CustomTabsService"));
    }
}
