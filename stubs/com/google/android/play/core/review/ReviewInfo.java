/*
 * Stand-in for Play In-App Review's ReviewInfo (play review library, an AAR). An opaque token that
 * requestReviewFlow hands out and launchReviewFlow takes back; it carries nothing here.
 */
package com.google.android.play.core.review;

public abstract class ReviewInfo {
}
