/*
 * Bridges a Unity game to AdMob ads on Android. onCreate reads the app id, the two ad unit ids and
 * a test device id from string resources into static fields, and it starts a background lookup of
 * the advertising id. The game calls the static methods. init builds two callback objects that
 * forward each rewarded and interstitial ad event to the Unity object "LCP" through
 * UnitySendMessage, and it hands them and the ids to the AdMob singleton. The other static methods
 * forward load and show requests to that singleton, and the lifecycle overrides pause, resume or
 * destroy its ad on the UI thread. init reads the static ids, so onCreate must run first or they
 * are still null.
 */
package com.ixlerel.ads;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.ixlerel.UnityActivityListener;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;

public class AdActivity extends UnityActivityListener {

    /**
     * Set in onCreate from UnityPlayer.currentActivity. rewardedVideoAd, onPause and onDestroy
     * dereference activity without a check, so they need onCreate to have run.
     */
    public static Activity activity  = null;
    public static Context context = null;

    public static String TAG = "LCP_ADS";
    public static String packageName;
    public static Resources resources;

    /**
     * Filled by onCreate from string resources. Each one is the empty string when its resource
     * name is not found in the package.
     */
    public static String admobAppId;
    public static String adUnitId;
    public static String interstitialUnitId;

    /**
     * Written from a background thread by onCreate's lookup. It stays null if ad tracking is
     * limited or the lookup throws.
     */
    public static String advertisingId;

    public static String testDevice;

    /**
     * Returns the empty string instead of null while the lookup is unfinished or failed, or when
     * tracking is limited.
     */
    public static String getAdvertisingId() {
        if (advertisingId!=null){
            return advertisingId;
        }

        return "";
    }

    public static void init()
    {
        Log.d(TAG, "AdMob init");

        Log.d(TAG, "admobAppId " + admobAppId);
        Log.d(TAG, "adUnitId " + adUnitId);
        Log.d(TAG, "interstitialUnitId " + interstitialUnitId);

        // Maps each rewarded ad event to one method name on the Unity object "LCP", except
        // onLeftApplication, which only logs. The message is the reward type or the error text,
        // and the empty string for the other events.
        AdCallback adCallback = new AdCallback() {
            @Override
            public void onRewarded(String rewardType) {
                Log.d(TAG,"AdMob onRewarded " + rewardType);
                UnityPlayer.UnitySendMessage("LCP", "OnRewarded", rewardType);
            }

            @Override
            public void onStarted() {
                Log.d(TAG,"AdMob onStarted");
                UnityPlayer.UnitySendMessage("LCP", "OnRewardedVideoStarted", "");
            }

            @Override
            public void onCompleted() {
                Log.d(TAG,"AdMob onCompleted");
                UnityPlayer.UnitySendMessage("LCP", "OnRewardedVideoCompleted", "");
            }

            @Override
            public void onClosed() {
                Log.d(TAG,"AdMob onClosed");
                UnityPlayer.UnitySendMessage("LCP", "OnRewardedVideoAdClosed", "");
            }

            @Override
            public void onLeftApplication() {
                Log.d(TAG,"AdMob onLeftApplication");
            }

            @Override
            public void onOpened() {
                Log.d(TAG,"AdMob onOpened");
                UnityPlayer.UnitySendMessage("LCP", "OnRewardedVideoAdOpened", "");
            }

            @Override
            public void onLoaded() {
                Log.d(TAG,"AdMob onLoaded");
                UnityPlayer.UnitySendMessage("LCP", "OnRewardedVideoAdLoaded", "");
            }

            @Override
            public void onFailedToLoad(String error) {
                Log.d(TAG,"AdMob onFailedToLoad");
                UnityPlayer.UnitySendMessage("LCP", "OnRewardedVideoAdFailedToLoad", error);
            }
        };

        // Interstitial events follow the same mapping, but here onLeftApplication is forwarded to
        // Unity as well.
        InterstitialCallback interstitialCallback = new InterstitialCallback() {
            @Override
            public void onClosed() {
                Log.d(TAG,"AdMob OnInterstitialAdClosed");
                UnityPlayer.UnitySendMessage("LCP", "OnInterstitialAdClosed", "");
            }

            @Override
            public void onFailedToLoad(String error) {
                Log.d(TAG,"AdMob OnInterstitialAdFailedToLoad");
                UnityPlayer.UnitySendMessage("LCP", "OnInterstitialAdFailedToLoad", error);
            }

            @Override
            public void onLeftApplication() {
                Log.d(TAG,"AdMob OnInterstitialAdLeftApplication");
                UnityPlayer.UnitySendMessage("LCP", "OnInterstitialAdLeftApplication", "");
            }

            @Override
            public void onLoaded() {
                Log.d(TAG,"AdMob OnInterstitialAdLoaded");
                UnityPlayer.UnitySendMessage("LCP", "OnInterstitialAdLoaded", "");
            }

            @Override
            public void onOpened() {
                Log.d(TAG,"AdMob OnInterstitialAdOpened");
                UnityPlayer.UnitySendMessage("LCP", "OnInterstitialAdOpened", "");
            }
        };

        // The ids are passed exactly as onCreate read them, so any of them may be the empty
        // string.
        AdMob.getInstance().init(admobAppId, adUnitId, interstitialUnitId, testDevice, adCallback, interstitialCallback);
    }

    /**
     * This method and the three below only forward to the singleton on the calling thread. Unlike
     * rewardedVideoAd, they do not switch to the UI thread here.
     */
    public static void rewardedVideoLoad()
    {
        AdMob.getInstance().rewardedVideoLoad();
    }

    public static void rewardedVideoShow()
    {
        AdMob.getInstance().rewardedVideoShow();
    }

    public static void interstitialLoad()
    {
        AdMob.getInstance().interstitialLoad();
    }

    public static void interstitialShow()
    {
        AdMob.getInstance().interstitialShow();
    }

    /**
     * Runs on the UI thread and shows the singleton's ad if it is loaded. Otherwise it requests a
     * new ad for adUnitId with a fixed test device, then reports code 9 to Unity through
     * OnRewardedVideoAdFailedToLoad straight away, without waiting for the load result.
     */
    public static void rewardedVideoAd()
    {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                 if (AdMob.getInstance().ad.isLoaded()) {
                     AdMob.getInstance().ad.show();
                } else {

                     AdMob.getInstance().ad.loadAd(adUnitId, new AdRequest.Builder()
                             .addTestDevice("CE9F6A0A7061FB4AABAE5A738B372F08")
                             .build());

                     int error = 9;
                     Log.d(TAG, "onRewardedVideoAdFailedToLoad " + String.valueOf(error));
                     UnityPlayer.UnitySendMessage("LCP", "OnRewardedVideoAdFailedToLoad", String.valueOf(error));
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG,"onCreate");

        activity = UnityPlayer.currentActivity;
        context = activity.getApplicationContext();

        resources = activity.getResources();
        packageName = activity.getPackageName();

        // getIdentifier returns 0 when the package has no string resource of that name, so the id
        // falls back to the empty string. The same pattern repeats for the three resources below.
        int admob_app_id = resources.getIdentifier("admob_app_id", "string", packageName);
        if (admob_app_id == 0) {
            admobAppId = "";

        } else {
            admobAppId = resources.getString(admob_app_id);
        }

        Log.d(TAG, "admob_app_id " + admobAppId);

        int admob_ad_unit_id = resources.getIdentifier("admob_ad_unit_id", "string", packageName);
        if (admob_ad_unit_id == 0) {
            adUnitId = "";

        } else {
            adUnitId = resources.getString(admob_ad_unit_id);
        }

        Log.d(TAG, "admob_ad_unit_id " + adUnitId);

        int admob_interstitial_unit_id = resources.getIdentifier("admob_interstitial_unit_id", "string", packageName);
        if (admob_interstitial_unit_id == 0) {
            interstitialUnitId = "";

        } else {
            interstitialUnitId = resources.getString(admob_interstitial_unit_id);
        }

        Log.d(TAG, "admob_interstitial_unit_id " + interstitialUnitId);

        int test_device = resources.getIdentifier("test_device", "string", packageName);
        if (test_device == 0) {
            testDevice = "";

        } else {
            testDevice = resources.getString(test_device);
        }

        Log.d(TAG, "test_device " + testDevice);

        // getAdvertisingIdInfo blocks and may not be called on the main thread, so it runs on
        // AsyncTask's shared executor. As a result, advertisingId is not yet set when onCreate
        // returns.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                    // The id is stored only when the user has not limited ad tracking; otherwise
                    // advertisingId keeps its previous value.
                    if (!adInfo.isLimitAdTrackingEnabled()) {
                        advertisingId = adInfo.getId();
                    }
                    Log.d(TAG, "advertisingId " + advertisingId);

                } catch (IOException | GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException e) {
                    Log.d(TAG, e.getMessage());
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        Log.d(TAG,"onDestroy");

        super.onDestroy();

        // The ad is destroyed on the UI thread after super.onDestroy. The null check skips the
        // call when the singleton holds no ad.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (AdMob.getInstance().ad!=null) {
                    AdMob.getInstance().ad.destroy(context);
                }
            }
        });
    }

    @Override
    public void onPause() {
        Log.d(TAG,"onPause");
        super.onPause();

        // Pauses the singleton's ad on the UI thread, with the same null check as onDestroy.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (AdMob.getInstance().ad!=null) {
                    AdMob.getInstance().ad.pause(context);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.d(TAG,"onResume");

        // Only onResume checks activity for null. Resume goes to the singleton itself rather than
        // to its ad field.
        if (activity!=null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AdMob.getInstance().resume();
                }
            });
        }
    }
}
