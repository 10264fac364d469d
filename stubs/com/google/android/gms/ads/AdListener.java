/*
 * Stand-in for the legacy Google Mobile Ads AdListener (play-services-ads 19.x, an AAR). Callbacks
 * of an InterstitialAd, on the main looper; each does nothing unless overridden. The stand-in
 * never calls onAdLeftApplication, since no one clicks an ad here.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }

    public void onAdLeftApplication() {
    }
}
