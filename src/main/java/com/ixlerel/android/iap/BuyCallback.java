package com.ixlerel.android.iap;

/**
 * IapUnityActivity.init implements this and forwards each call to a Unity message.
 */
public interface BuyCallback {
    void onSuccess(String orderId);

    void onCancel(String response);

    void onFailed(String product_id);
}
