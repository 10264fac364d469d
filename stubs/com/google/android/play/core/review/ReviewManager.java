/*
 * Stand-in for Play In-App Review's ReviewManager (play review library, an AAR that talks to the
 * Play Store app). See ReviewManagerFactory and testing.FakeReviewManager for what it does here.
 */
package com.google.android.play.core.review;

import android.app.Activity;

import com.google.android.gms.tasks.Task;

public interface ReviewManager {
    Task<ReviewInfo> requestReviewFlow();

    Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo);
}
