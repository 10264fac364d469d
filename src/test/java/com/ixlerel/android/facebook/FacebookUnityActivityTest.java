/*
 * Robolectric tests of FacebookUnityActivity covering login, logout, event logging and privacy
 * set-up at start-up. start launches the host as Unity does and then calls init. answer plays the
 * user on the login screen, found by its request code 64206, and the result goes back through the
 * activity to Unity messages addressed to the chosen game object. Logged events collect in the
 * static AppEventsLogger.logged list, which start clears. startWithPrivacy writes a privacy value
 * into Unity's PlayerPrefs before launch, so start-up reads it and sets AdSettings.
 */
package com.ixlerel.android.facebook;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.ads.AdSettings;
import com.facebook.appevents.AppEventsLogger;
import com.ixlerel.Host;
import com.ixlerel.OverrideUnityActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Currency;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FacebookUnityActivityTest {

    /** Launches the host as Unity does, then calls init as the game does after start-up. */
    private static OverrideUnityActivity start() {
        FacebookUnityActivity.setGameObject("LCP");
        // The logged list is static, so events from earlier tests are cleared before this launch.
        AppEventsLogger.logged.clear();
        OverrideUnityActivity activity = Host.launch();
        FacebookUnityActivity.init();
        return activity;
    }

    /** Plays the user on the Facebook login screen that login opened. */
    private static void answer(OverrideUnityActivity activity, int resultCode, String key, String value) {
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        // Only the login screen's request code is accepted here.
        assertEquals(64206, screen.requestCode);
        Intent data = new Intent();
        // A null key sends a reply with no extras.
        if (key != null) data.putExtra(key, value);
        shadowOf(activity).receiveResult(screen.intent, resultCode, data);
        Host.idle();
    }

    private static AppEventsLogger.Event lastEvent() {
        // Runs posted work so the event has been logged; the method throws if nothing was logged.
        Host.idle();
        return AppEventsLogger.logged.get(AppEventsLogger.logged.size() - 1);
    }

    /** Starts the host with Unity's PlayerPrefs holding that privacy value. */
    private static void startWithPrivacy(String privacy) {
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(app.getPackageName() + ".v2.playerprefs", Context.MODE_PRIVATE)
                .edit().putString("__privacy", privacy).commit();
        // Resets the values that start-up sets, so what the test sees comes from this launch
        // alone.
        AdSettings.setDataProcessingOptions(null);
        FacebookUnityActivity.applicationId = 0;
        Host.launch();
    }

    @Test
    public void loginSendsTokenAndStateAndLogoutForgetsToken() {
        OverrideUnityActivity activity = start();

        FacebookUnityActivity.login("state-1");
        answer(activity, Activity.RESULT_OK, "access_token", "fb-token-1");

        assertEquals(Arrays.asList("LCP OnSignInFacebook {\"id_token\":\"fb-token-1\",\"state\":\"state-1\"}"), Host.messages());
        // The token from the login reply becomes the current access token, and logout clears it.
        assertEquals("fb-token-1", AccessToken.getCurrentAccessToken().getToken());
        FacebookUnityActivity.logout();
        assertNull(AccessToken.getCurrentAccessToken());
    }

    @Test
    public void cancelAndErrorGoToChosenObjectAndOtherRequestCodesAreNotPassedOn() {
        OverrideUnityActivity activity = start();
        // The game object is changed after init, and the messages below still go to the new name.
        FacebookUnityActivity.setGameObject("FacebookReceiver");

        FacebookUnityActivity.login("state-2");
        // A result with another request code is not passed on, so even a token in it sends
        // nothing.
        activity.onActivityResult(64207, Activity.RESULT_OK, new Intent().putExtra("access_token", "stray"));
        Host.idle();
        assertEquals(Arrays.asList(), Host.messages());
        answer(activity, Activity.RESULT_CANCELED, null, null);
        FacebookUnityActivity.login("state-3");
        answer(activity, Activity.RESULT_OK, "error", "network down");

        assertEquals(Arrays.asList("FacebookReceiver OnCancelFacebook ",
                "FacebookReceiver OnErrorFacebook network down"), Host.messages());
    }

    @Test
    public void logEventTypesTheBundleValues() {
        start();

        // Value types carry over into the bundle: 3 stays an Integer, 12345678901 is too large for
        // an int and becomes a Long, 2.5 becomes a Double, true becomes the string "true", and
        // "cave" stays a string.
        FacebookUnityActivity.logEvent("level_up", "{\"level\":3,\"coins\":12345678901,\"score\":2.5,\"boss\":true,\"name\":\"cave\"}");

        AppEventsLogger.Event event = lastEvent();
        Bundle b = event.parameters;
        assertEquals("level_up", event.name);
        assertEquals(3, b.get("level"));
        assertEquals(12345678901L, b.get("coins"));
        assertEquals(2.5, b.get("score"));
        assertEquals("true", b.get("boss"));
        assertEquals("cave", b.get("name"));
        assertEquals(5, b.size());
    }

    @Test
    public void logPurchaseLogsAmountInCurrencyWithIapParameters() {
        start();

        // The amount is given in millionths: 1990000 / 1,000,000 = 1.99 USD.
        FacebookUnityActivity.logPurchase("gems_100", "100 Gems", "A bag of gems", "USD",
                "com.ixlerel.fishercat", "purchase-token-1", 1700000000000L, 1990000L);

        AppEventsLogger.Event event = lastEvent();
        Bundle b = event.parameters;
        assertEquals(0, new BigDecimal("1.99").compareTo(event.amount));
        assertEquals(Currency.getInstance("USD"), event.currency);
        assertEquals("gems_100", b.getString("fb_iap_product_id"));
        assertEquals("100 Gems", b.getString("fb_iap_product_title"));
        assertEquals("A bag of gems", b.getString("fb_iap_product_description"));
        assertEquals("USD", b.getString("fb_currency"));
        // The product type is always "inapp", whatever arguments are passed.
        assertEquals("inapp", b.getString("fb_iap_product_type"));
        assertEquals(1700000000000L, b.getLong("fb_iap_purchase_time"));
        assertEquals("com.ixlerel.fishercat", b.getString("fb_iap_package_name"));
        assertEquals("purchase-token-1", b.getString("fb_iap_purchase_token"));
    }

    @Test
    public void badJsonLogsEmptyBundleAndUnknownCurrencyDropsPurchase() {
        start();

        // Unparseable JSON still logs the event, with an empty bundle.
        FacebookUnityActivity.logEvent("opened", "not json");
        // XYZ is not a currency Currency.getInstance knows, so the purchase is dropped and only
        // one event is logged.
        FacebookUnityActivity.logPurchase("gems_100", "100 Gems", "A bag of gems", "XYZ",
                "com.ixlerel.fishercat", "purchase-token-2", 1700000000000L, 1990000L);

        Host.idle();
        List<AppEventsLogger.Event> logged = AppEventsLogger.logged;
        assertEquals(1, logged.size());
        assertEquals("opened", logged.get(0).name);
        assertTrue(logged.get(0).parameters.isEmpty());
    }

    @Test
    public void startUpReadsApplicationIdAndSetsLduWhenPrivacyIsSet() {
        startWithPrivacy("{\"ccpa\":1}");

        // Start-up reads the application id and, with a privacy value set, limits data use with
        // country and state 0.
        assertEquals(100000001, FacebookUnityActivity.applicationId);
        assertArrayEquals(new String[]{"LDU"}, AdSettings.dataProcessingOptions);
        assertEquals(Integer.valueOf(0), AdSettings.dataProcessingCountry);
        assertEquals(Integer.valueOf(0), AdSettings.dataProcessingState);
    }

    @Test
    public void startUpSetsNoOptionsWhenPrivacyIsEmpty() {
        startWithPrivacy("");

        // An empty privacy value sets an empty options list and leaves the country unset.
        assertArrayEquals(new String[]{}, AdSettings.dataProcessingOptions);
        assertNull(AdSettings.dataProcessingCountry);
    }
}
