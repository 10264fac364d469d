/*
 * Robolectric tests of CoreUnityActivity's static helpers, as Unity calls them on a host launched
 * by Host. Device values come from Settings.Secure and the shadow TelephonyManager. Play Store
 * presence comes from Host.install, and age-signal answers from
 * AgeSignalsManagerFactory.setHostResult, which is static and so is reset after each test. Results
 * are read from three places: the values returned, the CoreUnityActivity log tag and the Unity
 * messages Host records. Permission and settings callbacks are checked by feeding results straight
 * into the launched activity.
 */
package com.ixlerel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.google.android.play.agesignals.AgeSignalsManagerFactory;
import com.ixlerel.Host;
import com.ixlerel.OverrideUnityActivity;
import com.ixlerel.agesignals.AgeRangeBridge;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/** Device and app info, in-app review, age signal and permission results. */
@RunWith(RobolectricTestRunner.class)
public class CoreUnityActivityTest {
    @After
    public void resetAgeSignal() {
        // The host result is static, so without a reset it would carry over into the next test.
        AgeSignalsManagerFactory.setHostResult(null, null, null);
    }

    private static ShadowTelephonyManager telephony(Activity activity) {
        // The shadow of the application context's TelephonyManager; its setters decide what the
        // telephony getters below answer.
        return shadowOf(activity.getApplicationContext().getSystemService(TelephonyManager.class));
    }

    private static List<String> coreLogs() {
        // Only lines under CoreUnityActivity's own tag, as message text.
        return ShadowLog.getLogsForTag(CoreUnityActivity.TAG).stream().map(l -> l.msg).collect(Collectors.toList());
    }

    /** Asks for the age signal as the game does and answers what the callback heard. */
    private static List<String> ageSignal(Activity activity) {
        // Each callback adds one "result n" or "error message" entry, so the returned list shows
        // what the callback heard and how many times.
        List<String> heard = new ArrayList<>();
        AgeRangeBridge.requestAgeSignal(activity, new AgeRangeBridge.AgeSignalCallback() {
            @Override public void onResult(int userStatus) { heard.add("result " + userStatus); }
            @Override public void onError(String message) { heard.add("error " + message); }
        });
        // Runs the posted work so the callback has fired before the list is returned.
        Host.idle();
        return heard;
    }

    @Test
    public void deviceAndAppInfoAnswerTheDevicesValues() throws Exception {
        OverrideUnityActivity activity = Host.launch();
        // MD5 of this id starts with the byte 0x00 and holds bytes above 0x7f.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60468");
        telephony(activity).setNetworkCountryIso("kr");
        telephony(activity).setNetworkOperatorName("SKTelecom");
        telephony(activity).setSimCountryIso("us");
        telephony(activity).setSimOperatorName("T-Mobile");

        assertEquals("100000001", CoreUnityActivity.getApplicationId());
        // The 32 hex digits keep the leading "00", and bytes above 0x7f come out as two positive
        // hex digits rather than as negative values.
        assertEquals("00201387aa28cb81b4fa3e941aee34ec", CoreUnityActivity.getAndroidId());
        assertEquals("kr", CoreUnityActivity.getNetworkCountryIso());
        assertEquals("SKTelecom", CoreUnityActivity.getNetworkOperatorName());
        assertEquals("us", CoreUnityActivity.getSimCountryIso());
        assertEquals("T-Mobile", CoreUnityActivity.getSimOperatorName());
        CoreUnityActivity.toastShow("hello");
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
        // Started from a plain thread without a message loop, the toast must still show once
        // Host.idle runs the main looper.
        Thread unity = new Thread(() -> CoreUnityActivity.toastShow("from Unity"));
        unity.start();
        unity.join();
        Host.idle();
        assertEquals("from Unity", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void missingDeviceValuesAnswerEmpty() {
        OverrideUnityActivity activity = Host.launch();
        // With the id and every telephony value null, each getter must answer "" rather than null.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, null);
        telephony(activity).setNetworkCountryIso(null);
        telephony(activity).setNetworkOperatorName(null);
        telephony(activity).setSimCountryIso(null);
        telephony(activity).setSimOperatorName(null);

        assertEquals("", CoreUnityActivity.getAndroidId());
        assertEquals("", CoreUnityActivity.getNetworkCountryIso());
        assertEquals("", CoreUnityActivity.getNetworkOperatorName());
        assertEquals("", CoreUnityActivity.getSimCountryIso());
        assertEquals("", CoreUnityActivity.getSimOperatorName());
    }

    @Test
    public void reviewFlowsLaunchWithThePlayStore() {
        OverrideUnityActivity activity = Host.launch();
        // Installing the Play Store package is what lets both review flows run.
        Host.install("com.android.vending");

        CoreUnityActivity.reviewFlow();
        CoreUnityActivity.fakeReviewFlow();
        // Runs the posted review work so both completion lines are logged before the check.
        Host.idle();

        assertTrue(coreLogs().toString(), coreLogs().containsAll(Arrays.asList("ReviewFlow Complete", "FakeReviewFlow Complete")));
    }

    @Test
    public void reviewDoesNothingWithoutThePlayStoreOrBeforeOnCreate() {
        Host.launch();
        // The Play Store is not installed here, so this call must do nothing.
        CoreUnityActivity.reviewFlow();
        Host.idle();

        Activity launched = CoreUnityActivity.activity;
        // A null activity stands for a call made before onCreate; the finally block puts the
        // launched activity back for later tests.
        CoreUnityActivity.activity = null;
        try {
            CoreUnityActivity.reviewFlow();
            CoreUnityActivity.fakeReviewFlow();
            Host.idle();
        } finally {
            CoreUnityActivity.activity = launched;
        }

        // Neither case logged anything about a review flow or sent Unity a message.
        assertTrue(coreLogs().toString(), coreLogs().stream().noneMatch(m -> m.contains("ReviewFlow")));
        assertEquals(Collections.emptyList(), Host.messages());
    }

    @Test
    public void ageSignalGivesTheUserStatus() {
        OverrideUnityActivity activity = Host.launch();
        Host.install("com.android.vending");
        AgeSignalsManagerFactory.setHostResult(1, 13, 15);

        // The callback reports only the first value given to the host result, as the user status.
        assertEquals(Collections.singletonList("result 1"), ageSignal(activity));
    }

    @Test
    public void ageSignalErrorsWithoutThePlayStoreOrAResult() {
        OverrideUnityActivity activity = Host.launch();
        AgeSignalsManagerFactory.setHostResult(1, 13, 15);
        List<String> noPlayStore = ageSignal(activity);
        assertEquals(1, noPlayStore.size());
        // Without the Play Store, the error text starts with the exception's class and message.
        assertTrue(noPlayStore.get(0), noPlayStore.get(0).startsWith("error java.lang.IllegalStateException: Age signals need the Play Store"));

        Host.install("com.android.vending");
        AgeSignalsManagerFactory.setHostResult(null, null, null);
        // With the Play Store but no result set, the error reports a null result.
        assertEquals(Collections.singletonList("error AgeSignalsResult is null"), ageSignal(activity));
    }

    @Test
    public void permissionResultsReachUnityOnlyForCodeZeroGrantOrFinalDenial() {
        OverrideUnityActivity activity = Host.launch();
        String camera = "android.permission.CAMERA";
        String[] asked = {camera};

        // Of the six results fed in below, only the first two reach Unity: request code 0 granted
        // gives AllowPermission, and code 0 denied with no rationale left gives DenyPermission.
        activity.onRequestPermissionsResult(0, asked, new int[]{0});
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(camera, false);
        activity.onRequestPermissionsResult(0, asked, new int[]{-1});
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(camera, true);
        // A denial while a rationale can still be shown sends nothing.
        activity.onRequestPermissionsResult(0, asked, new int[]{-1});
        // Request code 1 sends nothing, whether granted or finally denied.
        activity.onRequestPermissionsResult(1, asked, new int[]{0});
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(camera, false);
        activity.onRequestPermissionsResult(1, asked, new int[]{-1});
        // An interrupted request gives empty arrays, like a plain denial.
        activity.onRequestPermissionsResult(0, new String[0], new int[0]);

        assertEquals(Arrays.asList("MacaronPermission AllowPermission ", "MacaronPermission DenyPermission "), Host.messages());
    }

    @Test
    public void detailSettingsOpensForResultAndAnyResultCallsBack() {
        OverrideUnityActivity activity = Host.launch();

        activity.ShowDetailSettings("com.ixlerel.fishercat");
        // The details screen is opened for a result with request code 20, and its package URI is
        // built from the name passed in.
        ShadowActivity.IntentForResult opened = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(20, opened.requestCode);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened.intent.getAction());
        assertEquals("package:com.ixlerel.fishercat", opened.intent.getDataString());

        // Even a cancelled result triggers the callback, with an empty argument.
        shadowOf(activity).receiveResult(opened.intent, Activity.RESULT_CANCELED, new Intent());
        assertEquals(Collections.singletonList("MacaronPermission DetailSettingCallback "), Host.messages());
    }
}
