/*
 * Stand-in for the Play Billing Library's BillingResult (billing 8.x is an AAR that Maven can't put
 * on a class path, and it needs the Play Store app). It carries the response code and debug message
 * of one answer from the stand-in BillingClient.
 */
package com.android.billingclient.api;

public final class BillingResult {
    private final int responseCode;
    private final String debugMessage;

    BillingResult(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }

    public int getResponseCode() { return responseCode; }

    public String getDebugMessage() { return debugMessage; }
}
