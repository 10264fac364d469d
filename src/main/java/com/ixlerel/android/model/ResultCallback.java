/*
 * Callback contract that receives a token on success, error strings on failure or error, and
 * lifecycle signals.
 */
package com.ixlerel.android.model;

public interface ResultCallback {
        void onSuccess(String token);
        void onFailure(String error);
        void onProcess();
        void onComplete();
        void onError(String error);
        void onCancel();
    }
