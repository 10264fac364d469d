/*
 * Stand-in for the Play Billing Library's Purchase (see BillingClient). The stand-in Play Store
 * makes one only when a test has called BillingClient.payNextFlow() before a purchase flow: it is
 * PURCHASED, with order id "GPA.<n>", a random token, the bought product, the package name of the
 * client's context, the time of the purchase, the obfuscated account id from the flow params and an
 * empty signature (nothing here can sign). Its original JSON is built from those same fields.
 */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.List;

public final class Purchase {
    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;

        private PurchaseState() {}
    }

    private final String orderId;
    private final String packageName;
    private final List<String> products;
    private final long purchaseTime;
    private final String purchaseToken;
    private final String obfuscatedAccountId;
    final String productType;
    final boolean acknowledged;
    private final String originalJson;

    Purchase(String orderId, String packageName, List<String> products, long purchaseTime,
             String purchaseToken, String obfuscatedAccountId, String productType,
             boolean acknowledged) {
        this.orderId = orderId;
        this.packageName = packageName;
        this.products = Collections.unmodifiableList(products);
        this.purchaseTime = purchaseTime;
        this.purchaseToken = purchaseToken;
        this.obfuscatedAccountId = obfuscatedAccountId;
        this.productType = productType;
        this.acknowledged = acknowledged;
        JSONObject json = new JSONObject();
        try {
            json.put("orderId", orderId);
            json.put("packageName", packageName);
            json.put("productId", products.get(0));
            json.put("purchaseTime", purchaseTime);
            json.put("purchaseToken", purchaseToken);
            if (obfuscatedAccountId != null) json.put("obfuscatedAccountId", obfuscatedAccountId);
            json.put("acknowledged", acknowledged);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        this.originalJson = json.toString();
    }

    /** The same purchase, marked acknowledged. */
    Purchase withAcknowledged() {
        return new Purchase(orderId, packageName, products, purchaseTime, purchaseToken,
                obfuscatedAccountId, productType, true);
    }

    public int getPurchaseState() { return PurchaseState.PURCHASED; }

    public String getOrderId() { return orderId; }

    public List<String> getProducts() { return products; }

    public String getSignature() { return ""; }

    public String getPurchaseToken() { return purchaseToken; }

    /** Null when the flow gave no obfuscated account id. */
    public AccountIdentifiers getAccountIdentifiers() {
        return obfuscatedAccountId == null ? null : new AccountIdentifiers(obfuscatedAccountId);
    }

    public String getPackageName() { return packageName; }

    public long getPurchaseTime() { return purchaseTime; }

    public String getOriginalJson() { return originalJson; }
}
