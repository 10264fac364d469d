/*
 * Robolectric tests drive CoreActivity's static entry points against a local GameServer, then
 * check two things: the request paths the server recorded and the Unity messages Host collects.
 * setUp starts the server and launches the host activity. It then configures test mode with the
 * server's URL, so every request lands there, and clears both player fields on the CoreActivity
 * singleton. That singleton, ConnectivityService's singleton, UnityPlayer.messages and the
 * server's request list are shared between calls, so tests clear them before each phase they
 * check. tearDown stops the server so each test gets a fresh one.
 */
package com.ixlerel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ixlerel.Host;
import com.ixlerel.stubs.GameServer;
import com.unity3d.player.UnityPlayer;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jws;
import io.jsonwebtoken.Jwts;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CoreActivityTest {
    private static final String DEVICE = "device-0001";
    /**
     * Expected sign-in state before encoding; its device_unique_identifier must match the DEVICE
     * that configure sends, or no sign-in state would equal oneLineState().
     */
    private static final String STATE = "{\"platform\":\"GUEST\",\"environment\":\"Android\",\"application_id\":\"100000001\",\"device_unique_identifier\":\"" + DEVICE + "\"}";
    private GameServer server;

    @Before
    public void setUp() {
        server = GameServer.start();
        Host.launch();
        // The server must already be running here, since its URL goes into the test config.
        configure(server.url(), "Android");
        // The singleton outlives each test, so a player or migration value left by an earlier test
        // would otherwise still be there.
        CoreActivity.getInstance().currentPlayer = null;
        CoreActivity.getInstance().migrationPlayer = null;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void configure(String url, String environment) {
        // The JSON is built by concatenation, so url and environment must not contain quotes;
        // testMode true makes Configure answer testUrl, as configureTestSettingsChooseTheUrl
        // checks.
        CoreActivity.configure("{\"testMode\":true,\"testUrl\":\"" + url + "\",\"environment\":\"" + environment + "\",\"deviceUniqueIdentifier\":\"" + DEVICE + "\"}");
    }

    private List<String> paths() {
        // Drops any query string, e.g. "/id/tokeninfo?x=1" becomes "/id/tokeninfo"; a path without
        // '?' splits into one element and is kept whole.
        List<String> paths = new ArrayList<>();
        for (GameServer.Request r : server.requests) paths.add(r.path.split("\\?")[0]);
        return paths;
    }

    private static String oneLineState() {
        // Standard Base64 has no line breaks, so this one-line form is what each state field must
        // equal.
        return Base64.getEncoder().encodeToString(STATE.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void guestSignInGetsTokenThenPlayerAndMigration() throws Exception {
        // A first sign-in with no player asks for a token, then the migration id, then the token
        // info, in that order.
        CoreActivity.login();

        JSONObject signIn = new JSONObject(Host.awaitMessage("OnSignInGuest", 10));
        assertEquals(List.of("/v2/create_token", "/id/migration", "/id/tokeninfo"), paths());
        assertTrue(signIn.getString("id_token").startsWith("gt."));
        // 152 characters: Base64.DEFAULT would have broken it after 76.
        assertEquals(oneLineState(), signIn.getString("state"));
        assertTrue(CoreActivity.getPlayer().startsWith("p-"));
        assertTrue(CoreActivity.getMigration().startsWith("m-"));

        // Clearing both logs leaves only the second sign-in's requests and messages to check.
        server.requests.clear();
        UnityPlayer.messages.clear();
        CoreActivity.login(1);

        assertEquals(oneLineState(), new JSONObject(Host.awaitMessage("OnSignInGuest", 10)).getString("state"));
        // login(1) still creates a token but skips /id/migration and asks /identity/tokeninfo
        // instead.
        assertEquals(List.of("/v2/create_token", "/identity/tokeninfo"), paths());
    }

    @Test
    public void signOutForgetsThePlayer() {
        // Sets a player directly so the test can see logout clear it.
        CoreActivity.getInstance().currentPlayer = "p-1";

        CoreActivity.logout();

        // Messages read "object method argument"; the trailing space shows that the sign-out
        // argument is empty.
        assertEquals(List.of("LCP OnSignOutGuest "), Host.messages());
        assertNull(CoreActivity.getPlayer());
    }

    @Test
    public void idTokenAndAuthDataReachUnity() throws Exception {
        CoreActivity.idToken();
        CoreActivity.authData();

        JSONObject token = new JSONObject(Host.awaitMessage("OnSignInAuthTokenGuest", 10));
        JSONObject data = new JSONObject(Host.awaitMessage("OnSignInAuthDataGuest", 10));
        assertTrue(token.getString("id_token").startsWith("gt."));
        assertEquals("GUEST", token.getString("platform"));
        assertEquals(token.getString("id_token"), data.getString("id_token"));
        assertEquals(oneLineState(), data.getString("state"));
    }

    @Test
    public void serverStatusSendsTheBodyForApplicationAndVersion() throws Exception {
        // The status path is built from the configured application id and the version, giving
        // /status/100000001/4.3.6.
        CoreActivity.serverStatus();

        JSONObject status = new JSONObject(Host.awaitMessage("OnServerStatusSuccess", 10));
        assertEquals(List.of("/status/100000001/4.3.6"), paths());
        assertEquals("OK", status.getString("status"));
        assertEquals("4.3.6", status.getString("version"));
    }

    @Test
    public void queuedEventWaitsOfflineReachesServerAndAFailedPostIsRetried() {
        ConnectivityManager manager = UnityPlayer.currentActivity.getSystemService(ConnectivityManager.class);
        // Kept so the network can be brought back online later in the test.
        NetworkInfo online = manager.getActiveNetworkInfo();
        ShadowConnectivityManager network = shadowOf(manager);
        // No active network makes the service's connectivity check fail.
        network.setActiveNetworkInfo(null);
        // Only the first /v2/query post is answered with 500; later posts are accepted.
        server.refuse("/v2/query", 500, 1);
        // Clearing the log means the searches below see only this test's lines.
        ShadowLog.clear();

        CoreActivity.connectivityQueryAdd("level_up", "{\"level\":3}");

        // An offline tick keeps the token for the next one.
        assertTrue(Host.await(() -> ShadowLog.getLogsForTag("LCP_CORE").stream().anyMatch(l -> l.msg.equals("push isConnected false")), 15));
        // While offline, the signed token stays queued as the only entry.
        assertTrue(Host.await(() -> ConnectivityService.getInstance().list.size() == 1, 2));
        network.setActiveNetworkInfo(online);
        // One post every 10 s: the refused one, then the retry of the same token.
        assertTrue(Host.await(() -> server.queries.size() == 1, 30));
        // Two posts were recorded: the refused one and its retry.
        List<GameServer.Request> posts = server.requests("/v2/query");
        assertEquals(2, posts.size());
        // The one accepted body equals the refused post's body, so the retry resends the same
        // token rather than a new one.
        assertEquals(posts.get(0).body, server.queries.get(0));
    }

    @Test
    public void toastAndIpAddresses() throws Exception {
        CoreActivity.toastShow("hello");
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
        // Unity calls from its own thread, which has no message loop.
        Thread unity = new Thread(() -> CoreActivity.toastShow("from Unity"));
        unity.start();
        unity.join();
        Host.idle();
        assertEquals("from Unity", ShadowToast.getTextOfLatestToast());

        List<InetAddress> own = new ArrayList<>();
        // Gathers every address of every interface on the machine running the test.
        for (NetworkInterface i : Collections.list(NetworkInterface.getNetworkInterfaces())) own.addAll(Collections.list(i.getInetAddresses()));
        String v4 = CoreActivity.getIpAddress(true);
        String v6 = CoreActivity.getIpAddress(false);
        InetAddress a4 = InetAddress.getByName(v4);
        InetAddress a6 = InetAddress.getByName(v6);
        // Accepts either the IPv4 loopback literal or a non-loopback IPv4 address that belongs to
        // this machine.
        assertTrue(v4, a4 instanceof Inet4Address && (v4.equals("127.0.0.1") || (own.contains(a4) && !a4.isLoopbackAddress())));
        // The same rule for the other family: "::1", or a non-IPv4 address of this machine that is
        // not loopback.
        assertTrue(v6, !(a6 instanceof Inet4Address) && (v6.equals("::1") || (own.contains(a6) && !a6.isLoopbackAddress())));
    }

    // Rules the jobs rest on.

    @Test
    public void configureTestSettingsChooseTheUrl() {
        // setUp configured testMode true, so the test URL wins.
        assertEquals(server.url(), Configure.getInstance().getUrl());

        CoreActivity.configure("{\"testMode\":false,\"testUrl\":\"" + server.url() + "\"}");
        // With testMode false, testUrl is ignored and the fixed API URL is used.
        assertEquals("https://api.gamebackend.example", Configure.getInstance().getUrl());

        // A "null" config keeps the current one.
        configure(server.url(), "Android");
        CoreActivity.configure("null");
        assertEquals(server.url(), Configure.getInstance().getUrl());
    }

    @Test
    public void environmentNamingNoTypeThrowsBeforeAnyRequest() {
        // The environment differs from "Android" only in case.
        configure(server.url(), "android");

        // Both sign-in forms throw at once, on the calling thread.
        assertThrows(IllegalArgumentException.class, () -> CoreActivity.login());
        assertThrows(IllegalArgumentException.class, () -> CoreActivity.login(1));
        // Waits half a second so any request sent in the background would have reached the server
        // before the check.
        Host.await(() -> false, 0.5);
        assertTrue(server.requests.isEmpty());
    }

    @Test
    public void refusalsReachUnityAndAMigrationRefusalStopsSignIn() {
        // Three refusals, one each for login, idToken and authData; each failure reports the HTTP
        // code as text.
        server.refuse("/v2/create_token", 503, 3);
        CoreActivity.login();
        CoreActivity.idToken();
        CoreActivity.authData();
        server.refuse("/status", 502, 1);
        CoreActivity.serverStatus();

        assertEquals("503", Host.awaitMessage("OnFailureGuest", 10));
        assertEquals("503", Host.awaitMessage("OnErrorAuthTokenGuest", 10));
        assertEquals("503", Host.awaitMessage("OnErrorAuthDataGuest", 10));
        assertEquals("502", Host.awaitMessage("OnServerStatusFailed", 10));

        UnityPlayer.messages.clear();
        // Token creation now succeeds, but the migration step fails once.
        server.refuse("/id/migration", 500, 1);
        CoreActivity.login();
        assertEquals("500", Host.awaitMessage("OnFailureGuest", 10));
        // Waits a second so a token-info request, if one were sent after the failure, would have
        // been recorded.
        Host.await(() -> false, 1);
        assertTrue(server.requests("/id/tokeninfo").isEmpty());
        // The failed migration leaves no player behind.
        assertNull(CoreActivity.getPlayer());
    }

    @Test
    public void eventTokenVerifiesWithTheKeyAndNeedsInit() {
        ShadowLog.clear();
        CoreActivity.connectivityQueryAdd("buy", "{\"gold\":5,\"item\":{\"id\":1}}");

        String jws = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("LCP_CORE")) {
            // The signed token follows the "queue " prefix; substring(6) drops those six
            // characters, and the last such line wins.
            if (item.msg.startsWith("queue ")) jws = item.msg.substring(6);
        }
        assertNotNull(jws);
        // Takes the token out of the service's queue so that later ticks do not leave it pending.
        ConnectivityService.getInstance().list.remove(jws);
        // parseClaimsJws throws if the signature does not match the key bytes, so reaching the
        // next line proves the signature.
        Jws<Claims> parsed = Jwts.parser().setSigningKey("YOUR_16_CHAR_KEY".getBytes()).parseClaimsJws(jws);
        assertEquals("HS512", parsed.getHeader().getAlgorithm());
        Claims claims = parsed.getBody();
        assertEquals("buy", claims.getSubject());
        // Event values become string claims: the number 5 becomes "5", and the nested object
        // becomes its JSON text.
        assertEquals("5", claims.get("gold"));
        assertEquals("{\"id\":1}", claims.get("item"));
        // The service adds a numeric time claim of its own.
        assertTrue(claims.get("time") instanceof Long);

        // Before init the service holds no key, and the event is dropped.
        ConnectivityService inited = ConnectivityService.mConnectivityService;
        ConnectivityService.mConnectivityService = new ConnectivityService();
        try {
            CoreActivity.connectivityQueryAdd("buy", "{\"gold\":5}");
            assertTrue(ConnectivityService.getInstance().list.isEmpty());
        } finally {
            ConnectivityService.mConnectivityService = inited;
        }
    }
}
