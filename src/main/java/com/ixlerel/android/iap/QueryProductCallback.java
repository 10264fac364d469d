package com.ixlerel.android.iap;

/**
 * Receives a product query's outcome: success data, a failure response, then completion.
 */
public interface QueryProductCallback {
    void onSuccess(String products);
    void onFailure(String response);
    void onComplete();
}
