package com.ixlerel.android.iap;

/**
 * Delivers an invoice string on success, or error information on failure.
 */
public interface InvoiceCallback {
    void onSuccess(String invoice);

    void onFailed(String errorInfo);
}
