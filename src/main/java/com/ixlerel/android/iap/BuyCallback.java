/*
 * Receives a purchase outcome: a success response, a cancellation code, or a failure string.
 */
package com.ixlerel.android.iap;

public interface BuyCallback {
    void onSuccess(String response);

    void onCancel(String responseCode);

    void onFailed(String product_id);
}
