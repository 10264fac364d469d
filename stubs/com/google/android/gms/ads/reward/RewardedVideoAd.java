/*
 * Stand-in for the legacy Google Mobile Ads RewardedVideoAd (play-services-ads 19.x, an AAR that
 * needs the ad servers). MobileAds.getRewardedVideoAdInstance hands out the stand-in ad; see
 * MobileAds for what it does.
 */
package com.google.android.gms.ads.reward;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;

public interface RewardedVideoAd {
    void setRewardedVideoAdListener(RewardedVideoAdListener listener);

    void loadAd(String adUnitId, AdRequest request);

    boolean isLoaded();

    void show();

    void pause(Context context);

    void resume(Context context);

    void destroy(Context context);
}
