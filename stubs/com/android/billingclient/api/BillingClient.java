/*
 * Stand-in for the Play Billing Library's BillingClient (billing 8.x is an AAR that Maven can't put
 * on a class path, and it talks to the Play Store app, which isn't here). It plays a small Play
 * Store instead:
 * - startConnection succeeds (CONNECTING, then CONNECTED and onBillingSetupFinished OK on the main
 *   looper); endConnection closes the client. Calls made while not connected answer
 *   SERVICE_DISCONNECTED.
 * - The catalog is host-side data, put in with addInAppProduct / addSubscription. Details queries
 *   answer only catalog ids of the asked type.
 * - launchBillingFlow returns OK at once; the flow is unpaid and the PurchasesUpdatedListener later
 *   gets USER_CANCELED with no purchases, unless the host called payNextFlow() first: then it gets
 *   OK with a new PURCHASED Purchase. A product already owned answers ITEM_ALREADY_OWNED.
 * - A purchase stays owned until consumed, or acknowledged (an acknowledged subscription stays
 *   owned, marked acknowledged). queryPurchasesAsync answers the owned purchases of a type;
 *   consumeAsync / acknowledgePurchase answer OK for an owned token, else ITEM_NOT_OWNED.
 * - disconnect() makes the service drop the connected client (onBillingServiceDisconnected).
 * The catalog and owned purchases are static, so a new client sees what an earlier one bought, as
 * with Play. Every answer arrives later on the main looper.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class BillingClient {

    public static final class ConnectionState {
        public static final int DISCONNECTED = 0;
        public static final int CONNECTING = 1;
        public static final int CONNECTED = 2;
        public static final int CLOSED = 3;

        private ConnectionState() {}
    }

    public static final class BillingResponseCode {
        public static final int SERVICE_TIMEOUT = -3;
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {}
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";

        private ProductType() {}
    }

    // The stand-in Play Store, shared by all clients: catalog by product id, owned purchases by
    // token, whether the next flow gets paid, the order counter, and the client now connected.
    private static final Map<String, ProductDetails> catalog = new LinkedHashMap<>();
    private static final Map<String, Purchase> owned = new LinkedHashMap<>();
    private static boolean payNext;
    private static int orders;
    private static BillingClient connected;

    private final Context context;
    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile int state = ConnectionState.DISCONNECTED;
    // Bumped by every start and end, so a setup posted for an earlier start is dropped.
    private int attempt;
    private BillingClientStateListener stateListener;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) { return new Builder(context); }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /** Accepted; the stand-in Play Store never leaves a purchase pending. */
        public Builder enablePendingPurchases(PendingPurchasesParams params) { return this; }

        public BillingClient build() {
            if (context == null) throw new IllegalArgumentException("A context is needed");
            if (listener == null) {
                throw new IllegalArgumentException("A PurchasesUpdatedListener is needed");
            }
            return new BillingClient(context, listener);
        }
    }

    // ---- Host side: the example and tests put the Play Store's data in here. ----

    /** Puts an in-app product in the catalog (replacing one with the same id). */
    public static synchronized void addInAppProduct(String id, String title, String description,
                                                    long priceMicros, String currency) {
        ProductDetails.OneTimePurchaseOfferDetails offer = new ProductDetails.OneTimePurchaseOfferDetails(
                priceMicros, currency, formatPrice(priceMicros, currency));
        catalog.put(id, new ProductDetails(id, ProductType.INAPP, title, description, offer, null));
    }

    /**
     * Puts a subscription offer in the catalog: base plan basePlanId, offer offerId (null for the
     * base plan's own offer), one infinitely recurring pricing phase of the given price and ISO 8601
     * billing period (e.g. "P1M"), no offer tags, offer token "id/basePlanId[/offerId]".
     * Calling it again with the same id adds (or replaces) that plan/offer pair of the subscription.
     */
    public static synchronized void addSubscription(String id, String title, String description,
                                                    String basePlanId, String offerId, long priceMicros,
                                                    String currency, String billingPeriod) {
        List<ProductDetails.SubscriptionOfferDetails> offers = new ArrayList<>();
        ProductDetails old = catalog.get(id);
        if (old != null && ProductType.SUBS.equals(old.getProductType())) {
            for (ProductDetails.SubscriptionOfferDetails o : old.getSubscriptionOfferDetails()) {
                boolean same = basePlanId.equals(o.getBasePlanId())
                        && (offerId == null ? o.getOfferId() == null : offerId.equals(o.getOfferId()));
                if (!same) offers.add(o);
            }
        }
        String token = id + "/" + basePlanId + (offerId == null ? "" : "/" + offerId);
        ProductDetails.PricingPhase phase = new ProductDetails.PricingPhase(priceMicros, currency,
                formatPrice(priceMicros, currency), billingPeriod, 1, 0);
        ProductDetails.PricingPhases phases = new ProductDetails.PricingPhases(Collections.singletonList(phase));
        offers.add(new ProductDetails.SubscriptionOfferDetails(basePlanId, offerId, token,
                Collections.<String>emptyList(), phases));
        catalog.put(id, new ProductDetails(id, ProductType.SUBS, title, description, null, offers));
    }

    /** Forgets the whole stand-in Play Store: catalog, owned purchases, order count, payNextFlow. */
    public static synchronized void clearCatalog() {
        catalog.clear();
        owned.clear();
        orders = 0;
        payNext = false;
    }

    /** Makes the next purchase flow that reaches payment get paid (test use only). */
    public static synchronized void payNextFlow() {
        payNext = true;
    }

    /**
     * The service drops the connected client, if any: on the main looper it becomes DISCONNECTED
     * and its BillingClientStateListener hears onBillingServiceDisconnected.
     */
    public static synchronized void disconnect() {
        BillingClient client = connected;
        if (client == null) return;
        client.main.post(() -> {
            if (client.state != ConnectionState.CONNECTED) return;
            client.state = ConnectionState.DISCONNECTED;
            client.attempt++;
            clearConnected(client);
            client.stateListener.onBillingServiceDisconnected();
        });
    }

    // ---- The client ----

    public int getConnectionState() { return state; }

    public boolean isReady() { return state == ConnectionState.CONNECTED; }

    public void startConnection(BillingClientStateListener listener) {
        stateListener = listener;
        if (state != ConnectionState.CONNECTED) state = ConnectionState.CONNECTING;
        int mine = ++attempt;
        main.post(() -> {
            if (attempt != mine) return;
            state = ConnectionState.CONNECTED;
            setConnected(this);
            listener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
        });
    }

    public void endConnection() {
        attempt++;
        state = ConnectionState.CLOSED;
        clearConnected(this);
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params,
                                         ProductDetailsResponseListener listener) {
        List<ProductDetails> found = new ArrayList<>();
        BillingResult result = notConnected();
        if (result == null) {
            result = result(BillingResponseCode.OK, "");
            for (QueryProductDetailsParams.Product p : params.productList) {
                ProductDetails d = catalogEntry(p.productId);
                if (d != null && d.getProductType().equals(p.productType)) found.add(d);
            }
        }
        BillingResult answer = result;
        main.post(() -> listener.onProductDetailsResponse(answer, new QueryProductDetailsResult(found)));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        List<Purchase> found = new ArrayList<>();
        BillingResult result = notConnected();
        if (result == null) {
            result = result(BillingResponseCode.OK, "");
            found.addAll(ownedOfType(params.productType));
        }
        BillingResult answer = result;
        main.post(() -> listener.onQueryPurchasesResponse(answer, found));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        String token = params.purchaseToken;
        BillingResult result = notConnected();
        if (result == null) {
            result = takeOwned(token, false)
                    ? result(BillingResponseCode.OK, "")
                    : result(BillingResponseCode.ITEM_NOT_OWNED, "No owned purchase has token " + token);
        }
        BillingResult answer = result;
        main.post(() -> listener.onConsumeResponse(answer, token));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params,
                                    AcknowledgePurchaseResponseListener listener) {
        String token = params.purchaseToken;
        BillingResult result = notConnected();
        if (result == null) {
            result = takeOwned(token, true)
                    ? result(BillingResponseCode.OK, "")
                    : result(BillingResponseCode.ITEM_NOT_OWNED, "No owned purchase has token " + token);
        }
        BillingResult answer = result;
        main.post(() -> listener.onAcknowledgePurchaseResponse(answer));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult result = notConnected();
        if (result != null) return result;
        if (params.productDetailsParamsList.size() != 1) {
            return result(BillingResponseCode.DEVELOPER_ERROR, "This stand-in buys one product per flow");
        }
        BillingFlowParams.ProductDetailsParams item = params.productDetailsParamsList.get(0);
        String productId = item.productDetails == null ? null : item.productDetails.getProductId();
        ProductDetails now = catalogEntry(productId);
        if (now == null || !now.getProductType().equals(item.productDetails.getProductType())) {
            return result(BillingResponseCode.ITEM_UNAVAILABLE, "Not in the catalog: " + productId);
        }
        if (ProductType.SUBS.equals(now.getProductType()) && !hasOffer(now, item.offerToken)) {
            return result(BillingResponseCode.DEVELOPER_ERROR, "Unknown offer token: " + item.offerToken);
        }
        if (ownsProduct(productId)) {
            BillingResult answer = result(BillingResponseCode.ITEM_ALREADY_OWNED, "Already owned: " + productId);
            main.post(() -> listener.onPurchasesUpdated(answer, null));
            return answer;
        }
        boolean paid = takePayNext();
        String accountId = params.obfuscatedAccountId;
        String packageName = context.getPackageName();
        main.post(() -> {
            if (!paid) {
                listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, "Not paid"), null);
                return;
            }
            Purchase purchase = newPurchase(packageName, productId, accountId, now.getProductType());
            if (state == ConnectionState.CLOSED) return;
            List<Purchase> list = new ArrayList<>();
            list.add(purchase);
            listener.onPurchasesUpdated(result(BillingResponseCode.OK, ""), list);
        });
        return result(BillingResponseCode.OK, "");
    }

    // ---- Helpers ----

    private static BillingResult result(int responseCode, String debugMessage) {
        return new BillingResult(responseCode, debugMessage);
    }

    private BillingResult notConnected() {
        if (isReady()) return null;
        return result(BillingResponseCode.SERVICE_DISCONNECTED, "The billing service is not connected");
    }

    private static boolean hasOffer(ProductDetails details, String offerToken) {
        for (ProductDetails.SubscriptionOfferDetails o : details.getSubscriptionOfferDetails()) {
            if (o.getOfferToken().equals(offerToken)) return true;
        }
        return false;
    }

    private static String formatPrice(long priceMicros, String currency) {
        Currency unit = Currency.getInstance(currency);
        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.US);
        format.setCurrency(unit);
        format.setMinimumFractionDigits(Math.max(0, unit.getDefaultFractionDigits()));
        format.setMaximumFractionDigits(Math.max(0, unit.getDefaultFractionDigits()));
        return format.format(priceMicros / 1_000_000.0);
    }

    private static synchronized void setConnected(BillingClient client) {
        connected = client;
    }

    private static synchronized void clearConnected(BillingClient client) {
        if (connected == client) connected = null;
    }

    private static synchronized ProductDetails catalogEntry(String productId) {
        return catalog.get(productId);
    }

    private static synchronized boolean takePayNext() {
        boolean paid = payNext;
        payNext = false;
        return paid;
    }

    private static synchronized List<Purchase> ownedOfType(String productType) {
        List<Purchase> list = new ArrayList<>();
        for (Purchase p : owned.values()) {
            if (p.productType.equals(productType)) list.add(p);
        }
        return list;
    }

    private static synchronized boolean ownsProduct(String productId) {
        for (Purchase p : owned.values()) {
            if (p.getProducts().contains(productId)) return true;
        }
        return false;
    }

    /** Consumes, or acknowledges, an owned purchase; false when the token is not owned. */
    private static synchronized boolean takeOwned(String token, boolean acknowledge) {
        Purchase p = owned.get(token);
        if (p == null) return false;
        if (acknowledge && ProductType.SUBS.equals(p.productType)) {
            owned.put(token, p.withAcknowledged());
        } else {
            owned.remove(token);
        }
        return true;
    }

    private static synchronized Purchase newPurchase(String packageName, String productId,
                                                     String accountId, String productType) {
        orders++;
        List<String> products = new ArrayList<>();
        products.add(productId);
        Purchase p = new Purchase("GPA." + orders, packageName, products, System.currentTimeMillis(),
                UUID.randomUUID().toString(), accountId, productType, false);
        owned.put(p.getPurchaseToken(), p);
        return p;
    }
}
