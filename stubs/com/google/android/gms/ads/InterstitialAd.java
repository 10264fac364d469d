/*
 * Stand-in for the legacy Google Mobile Ads InterstitialAd (play-services-ads 19.x, an AAR that
 * needs the ad servers, which can't be reached here). loadAd fails with error 1 (invalid request)
 * when no ad unit id is set, else loads; show of a loaded ad opens it and closes it again, since
 * nobody watches it here. Results reach the listener later on the main looper.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

public class InterstitialAd {
    private static final String TAG = "Ads";
    private static final int ERROR_CODE_INVALID_REQUEST = 1;

    private final Handler main = new Handler(Looper.getMainLooper());
    private String adUnitId;
    private AdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        final String unit = adUnitId;
        main.post(() -> {
            if (TextUtils.isEmpty(unit)) {
                Log.d(TAG, "interstitial: no ad unit id, failed to load");
                if (listener != null) listener.onAdFailedToLoad(ERROR_CODE_INVALID_REQUEST);
                return;
            }
            loaded = true;
            Log.d(TAG, "interstitial loaded for " + unit);
            if (listener != null) listener.onAdLoaded();
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded) {
            Log.d(TAG, "interstitial: show without a loaded ad, nothing shown");
            return;
        }
        loaded = false;
        main.post(() -> {
            Log.d(TAG, "interstitial shown for " + adUnitId);
            if (listener != null) {
                listener.onAdOpened();
                listener.onAdClosed();
            }
        });
    }
}
