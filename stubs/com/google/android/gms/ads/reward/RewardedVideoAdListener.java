/*
 * Stand-in for the legacy Google Mobile Ads RewardedVideoAdListener (play-services-ads 19.x, an
 * AAR). Callbacks of a RewardedVideoAd, on the main looper. The stand-in never calls
 * onRewardedVideoAdLeftApplication, since no one clicks an ad here.
 */
package com.google.android.gms.ads.reward;

public interface RewardedVideoAdListener {
    void onRewardedVideoAdLoaded();

    void onRewardedVideoAdFailedToLoad(int errorCode);

    void onRewardedVideoAdOpened();

    void onRewardedVideoStarted();

    void onRewardedVideoCompleted();

    void onRewarded(RewardItem reward);

    void onRewardedVideoAdClosed();

    void onRewardedVideoAdLeftApplication();
}
