/*
 * Stand-in for the Play Billing Library's PendingPurchasesParams (see BillingClient). The stand-in
 * Play Store never leaves a purchase pending, so the setting is accepted and changes nothing.
 */
package com.android.billingclient.api;

public final class PendingPurchasesParams {
    private PendingPurchasesParams() {}

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        private Builder() {}

        public Builder enableOneTimeProducts() { return this; }

        public PendingPurchasesParams build() { return new PendingPurchasesParams(); }
    }
}
