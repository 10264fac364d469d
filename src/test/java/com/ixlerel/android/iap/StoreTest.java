/*
 * Robolectric tests for the in-app purchase bridge: static IapUnityActivity calls go through the
 * Store singleton to the billing client and to a local GameServer, and the tests check the Unity
 * messages and the HTTP requests' paths, headers and bodies. setUp clears the Store singleton by
 * reflection, resets the version 3 flag, starts the server and fills the catalog with one in-app
 * product and a "vip" subscription with three offers; tearDown disconnects and stops the server.
 * Most tests first call start(), which registers products and player data and waits until product
 * details have loaded.
 */
package com.ixlerel.android.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.ixlerel.Host;
import com.ixlerel.stubs.GameServer;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    private static final String I = "com.ixlerel.android.iap.IapUnityActivity";
    private GameServer server;

    @Before
    public void setUp() throws Exception {
        // Clears the private static store field so no Store state carries over from the previous
        // test.
        Field f = Store.class.getDeclaredField("store");
        f.setAccessible(true);
        f.set(null, null);
        // The version 3 flag is static, so it is reset both here and in tearDown.
        Store.isIapVersion3 = false;
        IapUnityActivity.gameObject = "LCP";
        server = GameServer.start();
        BillingClient.clearCatalog();
        // 990000 micros is shown as $0.99 in the product details.
        BillingClient.addInAppProduct("gem_100", "100 Gems", "A bag of gems", 990000, "USD");
        // Three vip entries: monthly base, monthly "intro" and yearly base; the offers array keeps
        // this order.
        addVip("monthly", null);
        addVip("monthly", "intro");
        addVip("yearly", null);
    }

    @After
    public void tearDown() {
        Store.getInstance().clientDisconnect();
        Store.isIapVersion3 = false;
        server.stop();
    }

    private static void addVip(String plan, String offer) {
        // Every vip offer costs 4990000 micros in USD for a P1M period.
        BillingClient.addSubscription("vip", "VIP", "Monthly VIP", plan, offer, 4990000, "USD", "P1M");
    }

    /** The game's part before buying: products, endpoint, player, then init; waits for the details. */
    private void start() {
        // The order matches the game's setup: products, endpoint, player data, then init, waiting
        // up to 5 for the vip details to be non-empty.
        Host.launch();
        IapUnityActivity.addProduct("gem_100", 1);
        IapUnityActivity.addProduct("vip", 2);
        IapUnityActivity.setServerEndpoint(server.url());
        IapUnityActivity.setPlayerToken("tok-1");
        IapUnityActivity.setPlayerId("p-1");
        IapUnityActivity.setUserId("u-1");
        IapUnityActivity.init();
        assertTrue(Host.await(() -> !IapUnityActivity.getProduct("vip").isEmpty(), 5));
    }

    /**
     * Parses the body of the index-th request the server got on that path.
     */
    private JSONObject body(String path, int index) throws Exception {
        return new JSONObject(server.requests(path).get(index).body);
    }

    /**
     * Paths of all requests the server got, in arrival order.
     */
    private List<String> paths() {
        String[] p = server.requests.stream().map(r -> r.path).toArray(String[]::new);
        return Arrays.asList(p);
    }

    @Test
    public void productsLoadAndQueriesReport() throws Exception {
        Host.launch();
        IapUnityActivity.addProduct("gem_100", 1);
        IapUnityActivity.addProduct("vip", 2);
        // Before init a query sends no message; the always-false wait only lets 0.3 pass.
        IapUnityActivity.queryProduct();
        Host.await(() -> false, 0.3);
        assertEquals("before connecting only a reconnect", 0, Host.messages().size());
        IapUnityActivity.init();
        assertTrue(Host.await(() -> !IapUnityActivity.getProduct("vip").isEmpty(), 5));

        JSONObject gem = new JSONObject(IapUnityActivity.getProduct("gem_100"));
        assertEquals("inapp 100 Gems A bag of gems $0.99 USD gem_100 990000", String.join(" ", gem.getString("type"),
                gem.getString("title"), gem.getString("description"), gem.getString("price"),
                gem.getString("priceCurrencyCode"), gem.getString("productId"), gem.getString("priceAmountMicros")));
        JSONArray offers = new JSONObject(IapUnityActivity.getProduct("vip")).getJSONArray("subscriptionOfferDetails");
        assertEquals(3, offers.length());
        assertEquals("intro", offers.getJSONObject(1).getString("offerId"));
        assertEquals(4990000, offers.getJSONObject(0).getJSONArray("pricingPhases").getJSONObject(0).getLong("priceAmountMicros"));
        // An unknown product id gives an empty string, not JSON.
        assertEquals("", IapUnityActivity.getProduct("unknown"));

        // Each query sends Success then Complete, so three queries give six messages in call
        // order.
        IapUnityActivity.queryProduct();
        IapUnityActivity.queryProductConsumable();
        IapUnityActivity.queryProductSubscription();
        Host.await(() -> Host.messages().size() >= 6, 5);
        String s = "LCP OnQueryProductSuccess ", c = "LCP OnQueryProductComplete ";
        assertEquals(Arrays.asList(s, c, s, c, s, c), Host.messages());
    }

    @Test
    public void buyAsksInvoiceThenFlowAndUnpaidCancels() throws Exception {
        start();
        // Without payNextFlow the flow is cancelled, and the cancel message carries "1" after the
        // invoice request is sent.
        IapUnityActivity.buy("gem_100", "", "", "", "");
        assertEquals("1", Host.awaitMessage("OnBuyProductCancel", 5));
        GameServer.Request invoice = server.requests("/payment/invoice").get(0);
        assertEquals("tok-1", invoice.header("PlayerToken"));
        assertEquals("100000001", invoice.header("ApplicationId"));
        JSONObject b = new JSONObject(invoice.body);
        // The invoice body carries the app id, player id, user id, product id and store "1".
        assertEquals("100000001 p-1 u-1 gem_100 1", String.join(" ", b.getString("aid"), b.getString("pid"),
                b.getString("user_id"), b.getString("product_id"), b.getString("store")));
    }

    @Test
    public void paidPurchaseConsumesAndReportsToServer() throws Exception {
        start();
        // Makes the next purchase flow succeed.
        BillingClient.payNextFlow();
        IapUnityActivity.buy("gem_100", "account-1", "", "", "");
        JSONObject result = new JSONObject(Host.awaitMessage("OnBuyProductSuccess", 10));
        // A paid purchase posts invoice, then consume, then purchase.
        assertEquals(Arrays.asList("/payment/invoice", "/payment/consume", "/payment/purchase"), paths());

        JSONObject consume = body("/payment/consume", 0);
        assertEquals("GPA.1 0 990000 USD 1 com.ixlerel.fishercat", String.join(" ", consume.getString("order_id"),
                consume.getString("sid"), consume.getString("price"), consume.getString("currency"),
                consume.getString("store"), consume.getString("bundle_name")));
        // The receipt sent with consume is the purchase JSON, with the same token as the consume
        // body.
        JSONObject receipt = new JSONObject(consume.getString("receipt"));
        assertEquals(consume.getString("purchase_token"), receipt.getString("purchaseToken"));
        // The account id is the SHA-1 of "account-1" (d189aa4d...) in UUID form.
        assertEquals("D189AA4D-3D82-A6D6-9967-4A2079217DFB", receipt.getString("obfuscatedAccountId"));

        JSONObject purchase = body("/payment/purchase", 0);
        assertEquals(consume.getString("purchase_token"), purchase.getString("purchase_token"));
        // The empty signature from the consume step is passed on as is.
        assertEquals("signature handed on from the consume step", "", purchase.getString("signature"));
        assertEquals("990000 SUCCESS", purchase.getString("price") + " " + result.getString("status"));

        // Messages are not cleared, so two messages means the consumed product was bought again.
        BillingClient.payNextFlow();
        IapUnityActivity.buy("gem_100", "", "", "", "");
        assertTrue("consumed, so it can be bought again", Host.await(() -> Host.messages().size() == 2, 10));
    }

    @Test
    public void version3BuysThroughCompleteAndTransaction3SendsOwned() throws Exception {
        start();
        // Set after start, so only the buy below takes the version 3 path: request, then complete,
        // then purchase, with IapVersion "3".
        Store.isIapVersion3 = true;
        BillingClient.payNextFlow();
        // buy3's last three arguments reach Store as the device id, plan id and offer id.
        IapUnityActivity.buy3("vip", "account-1", "custom", "dev-1", "yearly", "");
        assertNotNull(Host.awaitMessage("OnBuyProductSuccess", 10));
        assertEquals(Arrays.asList("/payment/request", "/payment/complete", "/payment/purchase"), paths());
        GameServer.Request request = server.requests("/payment/request").get(0);
        assertEquals("dev-1 3", request.header("DeviceId") + " " + request.header("IapVersion"));
        assertEquals("D189AA4D-3D82-A6D6-9967-4A2079217DFB", new JSONObject(request.body).getString("account_token"));
        assertEquals("3", server.requests("/payment/complete").get(0).header("IapVersion"));

        UnityPlayer.messages.clear();
        // transaction3 sends the owned purchase again to /payment/complete with the new device id
        // and the same purchase token.
        IapUnityActivity.transaction3("dev-7");
        assertNotNull(Host.awaitMessage("OnBuyProductSuccess", 10));
        GameServer.Request again = server.requests("/payment/complete").get(1);
        assertEquals("dev-7", again.header("DeviceId"));
        assertEquals(body("/payment/complete", 0).getString("purchase_token"), new JSONObject(again.body).getString("purchase_token"));
    }

    @Test
    public void transactionProcessesOwnedAndRestoreReports() throws Exception {
        start();
        BillingClient.payNextFlow();
        // buy_uuid takes the account id as a UUID and the receipt carries it upper-cased.
        IapUnityActivity.buy_uuid("vip", "123e4567-e89b-12d3-a456-426614174000", "", "monthly", "");
        assertNotNull(Host.awaitMessage("OnBuyProductSuccess", 10));
        JSONObject receipt = new JSONObject(body("/payment/consume", 0).getString("receipt"));
        assertEquals("123E4567-E89B-12D3-A456-426614174000", receipt.getString("obfuscatedAccountId"));

        UnityPlayer.messages.clear();
        // transaction() sends the owned purchase again through consume with the same token.
        IapUnityActivity.transaction();
        assertNotNull(Host.awaitMessage("OnBuyProductSuccess", 10));
        assertEquals(receipt.getString("purchaseToken"), body("/payment/consume", 1).getString("purchase_token"));

        // Restore completes with empty text and restore() gives an empty array.
        IapUnityActivity.queryRestore();
        assertEquals("", Host.awaitMessage("OnQueryRestoreComplete", 2));
        assertEquals("[]", IapUnityActivity.restore());
    }

    @Test
    public void settingsHashAndReconnect() {
        start();
        // The new game object name prefixes later messages, here the disconnect message.
        IapUnityActivity.setGameObject("Shop");
        assertEquals("D189AA4D-3D82-A6D6-9967-4A2079217DFB", IapUnityActivity.sha1hash("account-1"));
        BillingClient.disconnect();
        assertEquals("", Host.awaitMessage("OnServiceDisconnected", 2));
        assertEquals("Shop OnServiceDisconnected ", Host.messages().get(0));
        // After reconnecting, the client must report itself available within 2.
        IapUnityActivity.clientConnect();
        assertTrue(Host.await(() -> Store.getInstance().clientAvailableCheck(), 2));
    }

    @Test
    public void retriesOnceFor5xx408429AndIoErrorsNotOther4xx() throws Exception {
        start();
        // counts holds the running total of invoice requests after each case.
        int[] counts = new int[4];
        int i = 0;
        // Each status is refused once, so a buy makes two requests, the retry succeeds and ends in
        // a cancelled flow: totals 2, 4, 6.
        for (int status : new int[] {503, 408, 429}) {
            server.refuse("/payment/invoice", status, 1);
            UnityPlayer.messages.clear();
            IapUnityActivity.buy("gem_100", "", "", "", "");
            assertEquals("after a refused " + status, "1", Host.awaitMessage("OnBuyProductCancel", 5));
            counts[i++] = server.requests("/payment/invoice").size();
        }
        // A 404 is not retried: one request, total 7, and the buy fails with the product id as the
        // message.
        server.refuse("/payment/invoice", 404, 1);
        UnityPlayer.messages.clear();
        IapUnityActivity.buy("gem_100", "", "", "", "");
        assertEquals("gem_100", Host.awaitMessage("OnBuyProductFailed", 5));
        counts[3] = server.requests("/payment/invoice").size();
        assertEquals("[2, 4, 6, 7]", Arrays.toString(counts));

        // An I/O error: each TLS handshake is cut off (an SSLException, which the HTTP library
        // itself does not retry).
        try (ServerSocket mute = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
            AtomicInteger tries = new AtomicInteger();
            // Counts connections until the socket is closed at the end of the try block, which
            // ends accept with an IOException.
            Thread t = new Thread(() -> {
                try {
                    while (true) {
                        Socket s = mute.accept();
                        tries.incrementAndGet();
                        s.close();
                    }
                } catch (IOException e) {
                    // closed
                }
            });
            // A daemon thread cannot keep the JVM alive if the loop never ends.
            t.setDaemon(true);
            t.start();
            IapUnityActivity.setServerEndpoint("https://127.0.0.1:" + mute.getLocalPort());
            UnityPlayer.messages.clear();
            IapUnityActivity.buy("gem_100", "", "", "", "");
            assertEquals("gem_100", Host.awaitMessage("OnBuyProductFailed", 10));
            // Two connections means the I/O error was retried exactly once.
            assertEquals("one retry", 2, tries.get());
        }
    }

    @Test
    public void subscriptionOfferByPlanAndOfferThenPlanThenFirst() {
        start();
        // Each case holds the requested plan and offer, then the only plan and offer left in the
        // catalog: an exact match, an unknown offer falling back to its plan, and an unknown plan
        // falling back to the first offer.
        String[][] cases = {{"monthly", "intro", "monthly", "intro"}, {"yearly", "none", "yearly", null},
                {"weekly", "", "monthly", null}};
        for (String[] c : cases) {
            BillingClient.clearCatalog();
            addVip(c[2], c[3]);
            UnityPlayer.messages.clear();
            IapUnityActivity.buy("vip", "", "", c[0], c[1]);
            // The flow is reached and cancelled only if an offer was picked from the one-entry
            // catalog.
            assertEquals("flow with offer " + c[2] + "/" + c[3], "1", Host.awaitMessage("OnBuyProductCancel", 5));
        }
    }

    @Test
    public void refusedConsumeOrPurchaseSendsFailed() {
        start();
        for (String step : new String[] {"/payment/consume", "/payment/purchase"}) {
            // A 400 is not retried, so a refused consume or purchase step ends in
            // OnBuyProductFailed with the product id.
            server.refuse(step, 400);
            UnityPlayer.messages.clear();
            BillingClient.payNextFlow();
            IapUnityActivity.buy("gem_100", "", "", "", "");
            assertEquals(step, "gem_100", Host.awaitMessage("OnBuyProductFailed", 10));
            server.clearRefusals();
        }
    }

    @Test
    public void blankInputsAreRejected() {
        start();
        // A blank id and types 4 and -1 are rejected; types 1 and 2 still hold only the products
        // start() added.
        IapUnityActivity.addProduct(" ", 1);
        IapUnityActivity.addProduct("x", 4);
        IapUnityActivity.addProduct("y", -1);
        assertEquals(0, Store.getInstance().checkProductCount(4) + Store.getInstance().checkProductCount(-1));
        assertEquals(2, Store.getInstance().checkProductCount(1) + Store.getInstance().checkProductCount(2));
        // A blank game object and an empty endpoint are ignored, so the endpoint and the "LCP"
        // prefix stay.
        IapUnityActivity.setGameObject(" ");
        IapUnityActivity.setServerEndpoint("");
        assertEquals(server.url(), IapUnityActivity.serverEndpoint);
        assertEquals("", IapUnityActivity.getProduct(""));
        // A blank or null product id fails at once with INVALID_PRODUCT_ID and sends no request to
        // the server.
        IapUnityActivity.buy("", "a", "b", "", "");
        IapUnityActivity.buy_uuid(" ", "a", "b", "", "");
        IapUnityActivity.buy3(null, "a", "b", "c", "", "");
        Host.await(() -> false, 0.5);
        String m = "LCP OnBuyProductFailed INVALID_PRODUCT_ID";
        assertEquals(Arrays.asList(m, m, m), Host.messages());
        assertEquals(0, server.requests.size());
    }
}
