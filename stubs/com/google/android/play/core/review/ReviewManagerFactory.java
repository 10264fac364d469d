/*
 * Stand-in for Play In-App Review's ReviewManagerFactory (play review library, an AAR; the real
 * review dialog is shown by the Play Store app, which isn't here). Its manager works only when
 * com.android.vending is installed on the (Robolectric) device: then requestReviewFlow gives a
 * ReviewInfo and launchReviewFlow completes (no dialog is shown; completion means only that the
 * flow ended). Without the Play Store both Tasks fail with an exception saying so.
 */
package com.google.android.play.core.review;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import com.google.android.gms.tasks.Task;

public class ReviewManagerFactory {
    private static final String PLAY_STORE = "com.android.vending";

    public static ReviewManager create(Context context) {
        return new PlayReviewManager(context.getApplicationContext());
    }

    private static class PlayReviewManager implements ReviewManager {
        private final Context context;

        PlayReviewManager(Context context) {
            this.context = context;
        }

        private boolean playStoreInstalled() {
            try {
                context.getPackageManager().getPackageInfo(PLAY_STORE, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }

        private static Exception noPlayStore() {
            return new IllegalStateException("In-app review needs the Play Store (" + PLAY_STORE
                    + "), which is not installed on this device");
        }

        @Override
        public Task<ReviewInfo> requestReviewFlow() {
            if (!playStoreInstalled()) return Task.forException(noPlayStore());
            return Task.forResult(new ReviewInfo() { });
        }

        @Override
        public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
            if (!playStoreInstalled()) return Task.forException(noPlayStore());
            return Task.forResult(null);
        }
    }
}
