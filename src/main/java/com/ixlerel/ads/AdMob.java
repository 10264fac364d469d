/*
 * getInstance lazily creates the single AdMob. init stores the unit id and test device on the
 * calling thread, then uses runOnUiThread to initialize Mobile Ads and build both ads with
 * listeners that pass each event to the given callbacks. Error codes are passed on as text. The
 * load and show methods also go through runOnUiThread and check there whether init's task has
 * created the ad. buildRequest adds the test device to each load when one is set.
 */
package com.ixlerel.ads;

import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

/**
 * Singleton over the legacy Mobile Ads API: one rewarded video ad ({@link #ad}) and one
 * interstitial, whose listener calls are forwarded to the callbacks given to init. It uses
 * AdActivity's activity and context, so AdActivity.onCreate must have run first. Mobile Ads is
 * used on the UI thread only. Before init the ad calls do nothing; showing an ad that has not
 * loaded does nothing either (Mobile Ads ignores it).
 */
public class AdMob {

    /**
     * getInstance is synchronized, so concurrent first calls share one instance.
     */
    private static AdMob instance;

    /** The rewarded video ad; null until init has created it. */
    public RewardedVideoAd ad;

    /**
     * Null until init's UI-thread task has run; the interstitial methods check it there.
     */
    private InterstitialAd interstitialAd;

    /**
     * Kept for every rewarded load, since the legacy rewarded ad takes its unit id on each loadAd;
     * the interstitial gets its unit id once, in init.
     */
    private String adUnitId;
    private String testDevice;

    public static synchronized AdMob getInstance() {
        if (instance == null) {
            instance = new AdMob();
        }
        return instance;
    }

    public void init(final String admobAppId, final String adUnitId, final String interstitialUnitId,
                     final String testDevice, final AdCallback adCallback,
                     final InterstitialCallback interstitialCallback) {
        // Set before the UI-thread task, for buildRequest and rewardedVideoLoad to read later.
        this.adUnitId = adUnitId;
        this.testDevice = testDevice;

        // AdActivity.activity must already be set, or this throws.
        AdActivity.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MobileAds.initialize(AdActivity.context, admobAppId);

                // Calling init again replaces both ads and their listeners with new ones.
                ad = MobileAds.getRewardedVideoAdInstance(AdActivity.activity);
                ad.setRewardedVideoAdListener(new RewardedVideoAdListener() {
                    @Override
                    public void onRewardedVideoAdLoaded() {
                        adCallback.onLoaded();
                    }

                    @Override
                    public void onRewardedVideoAdFailedToLoad(int errorCode) {
                        Log.d(AdActivity.TAG, "onRewardedVideoAdFailedToLoad " + errorCode);
                        // The int code is passed on as its decimal text, so 3 becomes "3".
                        adCallback.onFailedToLoad(String.valueOf(errorCode));
                    }

                    @Override
                    public void onRewardedVideoAdOpened() {
                        adCallback.onOpened();
                    }

                    @Override
                    public void onRewardedVideoStarted() {
                        adCallback.onStarted();
                    }

                    @Override
                    public void onRewardedVideoCompleted() {
                        adCallback.onCompleted();
                    }

                    @Override
                    public void onRewarded(RewardItem reward) {
                        Log.d(AdActivity.TAG, "onRewarded " + reward.getType() + " " + reward.getAmount());
                        // Only the reward type reaches the callback; the amount is only logged.
                        adCallback.onRewarded(reward.getType());
                    }

                    @Override
                    public void onRewardedVideoAdClosed() {
                        adCallback.onClosed();
                    }

                    @Override
                    public void onRewardedVideoAdLeftApplication() {
                        adCallback.onLeftApplication();
                    }
                });

                // Events the listener does not override, such as clicks, reach no callback.
                interstitialAd = new InterstitialAd(AdActivity.context);
                interstitialAd.setAdUnitId(interstitialUnitId);
                interstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        interstitialCallback.onClosed();
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        Log.d(AdActivity.TAG, "onAdFailedToLoad " + errorCode);
                        interstitialCallback.onFailedToLoad(String.valueOf(errorCode));
                    }

                    @Override
                    public void onAdLeftApplication() {
                        interstitialCallback.onLeftApplication();
                    }

                    @Override
                    public void onAdLoaded() {
                        interstitialCallback.onLoaded();
                    }

                    @Override
                    public void onAdOpened() {
                        interstitialCallback.onOpened();
                    }
                });
            }
        });
    }

    public void rewardedVideoLoad() {
        AdActivity.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checked on the UI thread, so a load that runs before init's task has created the
                // ad does nothing.
                if (ad != null) {
                    ad.loadAd(adUnitId, buildRequest());
                }
            }
        });
    }

    public void rewardedVideoShow() {
        AdActivity.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (ad != null) {
                    ad.show();
                }
            }
        });
    }

    public void interstitialLoad() {
        AdActivity.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (interstitialAd != null) {
                    interstitialAd.loadAd(buildRequest());
                }
            }
        });
    }

    public void interstitialShow() {
        AdActivity.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (interstitialAd != null) {
                    interstitialAd.show();
                }
            }
        });
    }

    /**
     * Called on the UI thread (AdActivity.onResume).
     */
    public void resume() {
        if (ad != null) {
            // Only resume is forwarded here.
            ad.resume(AdActivity.context);
        }
    }

    private AdRequest buildRequest() {
        AdRequest.Builder builder = new AdRequest.Builder();
        // isEmpty covers both null and "", and neither adds a test device.
        if (!TextUtils.isEmpty(testDevice)) {
            builder.addTestDevice(testDevice);
        }
        return builder.build();
    }
}
