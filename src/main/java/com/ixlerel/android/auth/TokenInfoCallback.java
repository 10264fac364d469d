package com.ixlerel.android.auth;

/**
 * onSuccess receives the response body, onFailed the HTTP status as text, onError the message of
 * the exception that stopped the request.
 */
public interface TokenInfoCallback {
    void onSuccess(String result);

    void onFailed(String reason);

    void onError(String reason);
}
