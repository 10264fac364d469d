/*
 * Stand-in for the legacy Google Mobile Ads MobileAds entry point (play-services-ads 19.x, an AAR
 * that needs the ad servers, which can't be reached here). initialize only logs. The rewarded video
 * ad it hands out: loadAd fails with error 1 (invalid request) for an empty ad unit id, else loads;
 * show of a loaded ad opens, starts, completes, rewards and closes it; show of an unloaded ad does
 * nothing. The reward's type and amount are host-side data (setHostReward), "reward"/1 by default.
 * Results reach the listener later on the main looper.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

public class MobileAds {
    private static final String TAG = "Ads";
    private static final int ERROR_CODE_INVALID_REQUEST = 1;

    private static volatile String rewardType = "reward";
    private static volatile int rewardAmount = 1;

    /** Host side: the reward that a rewarded video ad shown from now on grants. */
    public static void setHostReward(String type, int amount) {
        rewardType = type;
        rewardAmount = amount;
    }

    public static void initialize(Context context, String applicationId) {
        Log.d(TAG, "MobileAds initialize " + applicationId);
    }

    public static RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        return new Rewarded();
    }

    private static class Rewarded implements RewardedVideoAd {
        private final Handler main = new Handler(Looper.getMainLooper());
        private RewardedVideoAdListener listener;
        private String adUnitId;
        private boolean loaded;

        @Override
        public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
            this.listener = listener;
        }

        @Override
        public void loadAd(String adUnitId, AdRequest request) {
            main.post(() -> {
                if (TextUtils.isEmpty(adUnitId)) {
                    Log.d(TAG, "rewarded video: no ad unit id, failed to load");
                    if (listener != null) listener.onRewardedVideoAdFailedToLoad(ERROR_CODE_INVALID_REQUEST);
                    return;
                }
                this.adUnitId = adUnitId;
                loaded = true;
                Log.d(TAG, "rewarded video loaded for " + adUnitId);
                if (listener != null) listener.onRewardedVideoAdLoaded();
            });
        }

        @Override
        public boolean isLoaded() {
            return loaded;
        }

        @Override
        public void show() {
            if (!loaded) {
                Log.d(TAG, "rewarded video: show without a loaded ad, nothing shown");
                return;
            }
            loaded = false;
            final String type = rewardType;
            final int amount = rewardAmount;
            RewardItem reward = new RewardItem() {
                @Override
                public String getType() {
                    return type;
                }

                @Override
                public int getAmount() {
                    return amount;
                }
            };
            main.post(() -> {
                Log.d(TAG, "rewarded video shown for " + adUnitId + ", reward " + type + " " + amount);
                if (listener != null) {
                    listener.onRewardedVideoAdOpened();
                    listener.onRewardedVideoStarted();
                    listener.onRewardedVideoCompleted();
                    listener.onRewarded(reward);
                    listener.onRewardedVideoAdClosed();
                }
            });
        }

        @Override
        public void pause(Context context) {
            Log.d(TAG, "rewarded video pause");
        }

        @Override
        public void resume(Context context) {
            Log.d(TAG, "rewarded video resume");
        }

        /** Drops the loaded ad and any result not yet delivered. */
        @Override
        public void destroy(Context context) {
            Log.d(TAG, "rewarded video destroy");
            main.removeCallbacksAndMessages(null);
            loaded = false;
        }
    }
}
