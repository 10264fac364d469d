/*
 * Stand-in for the legacy Google Mobile Ads RewardItem (play-services-ads 19.x, an AAR). The reward
 * a shown rewarded video grants; its type and amount come from MobileAds.setHostReward.
 */
package com.google.android.gms.ads.reward;

public interface RewardItem {
    String getType();

    int getAmount();
}
