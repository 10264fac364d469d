package com.ixlerel.android.iap;

/**
 * onComplete is called once when the restore query ends.
 */
public interface QueryRestoreCallback {
    void onComplete();
}
