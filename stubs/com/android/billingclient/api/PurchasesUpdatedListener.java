/* Stand-in for the Play Billing Library's PurchasesUpdatedListener (see BillingClient). */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    /** The list is null when the answer carries no purchases. */
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
