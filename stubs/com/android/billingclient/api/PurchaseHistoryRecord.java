/*
 * Stand-in for the Play Billing Library's PurchaseHistoryRecord (see BillingClient). Play Billing 8
 * removed the purchase history query, and nothing here makes these records; the type exists because
 * the project keeps a (never filled) list of them.
 */
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public final class PurchaseHistoryRecord {
    private final List<String> products;
    private final String purchaseToken;
    private final long purchaseTime;

    PurchaseHistoryRecord(List<String> products, String purchaseToken, long purchaseTime) {
        this.products = Collections.unmodifiableList(products);
        this.purchaseToken = purchaseToken;
        this.purchaseTime = purchaseTime;
    }

    public List<String> getProducts() { return products; }

    public String getPurchaseToken() { return purchaseToken; }

    public long getPurchaseTime() { return purchaseTime; }
}
