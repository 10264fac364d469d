package com.ixlerel.android.iap;

/**
 * onDisconnected is called when the billing service connection is lost.
 */
public interface ServiceCallback {
    void onDisconnected();
}
