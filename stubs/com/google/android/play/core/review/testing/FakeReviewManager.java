/*
 * Stand-in for Play In-App Review's testing.FakeReviewManager (play review library, an AAR). Like
 * the real fake it needs no Play Store: requestReviewFlow gives a ReviewInfo and launchReviewFlow
 * completes, both later on the main looper, and no dialog is shown.
 */
package com.google.android.play.core.review.testing;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;

public class FakeReviewManager implements ReviewManager {
    public FakeReviewManager(Context context) {
    }

    @Override
    public Task<ReviewInfo> requestReviewFlow() {
        return Task.forResult(new ReviewInfo() { });
    }

    @Override
    public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
        return Task.forResult(null);
    }
}
