package com.ixlerel.ads;

/**
 * Interstitial ad events that AdMob forwards from the Mobile Ads listener. The error is the
 * Mobile Ads error code as text.
 */
public interface InterstitialCallback {
    void onClosed();

    void onFailedToLoad(String error);

    void onLeftApplication();

    void onLoaded();

    void onOpened();
}
