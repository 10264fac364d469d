/*
 * Stand-in for the Play Billing Library's AccountIdentifiers (see BillingClient): the obfuscated
 * account id the app gave the purchase flow, as a Purchase carries it.
 */
package com.android.billingclient.api;

public final class AccountIdentifiers {
    private final String obfuscatedAccountId;

    AccountIdentifiers(String obfuscatedAccountId) {
        this.obfuscatedAccountId = obfuscatedAccountId;
    }

    public String getObfuscatedAccountId() { return obfuscatedAccountId; }
}
