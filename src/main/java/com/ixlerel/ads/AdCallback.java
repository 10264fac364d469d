package com.ixlerel.ads;

/**
 * Rewarded video events that AdMob forwards from the Mobile Ads listener. The error is the
 * Mobile Ads error code as text.
 */
public interface AdCallback {
    void onRewarded(String rewardType);

    void onStarted();

    void onCompleted();

    void onClosed();

    void onLeftApplication();

    void onOpened();

    void onLoaded();

    void onFailedToLoad(String error);
}
