/*
 * Stand-in for the game's backend server and its Apple sign-in token endpoint. The real ones are
 * the studio's own services, which can't be had here (not public, and this machine reaches no
 * network), so the example and tests run this small JDK HttpServer in-process on 127.0.0.1 and a
 * free port. It answers from what it receives: tokens and player ids are derived from the device
 * id sent, payment answers echo the request, and every request is kept so tests can read bodies
 * and headers. A test can make paths refuse with a status to reach the code's failure and retry
 * branches.
 */
package com.ixlerel.stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class GameServer {
    /** Path of the Apple token endpoint played here: pass url() + APPLE_TOKEN_PATH to setAppleTokenEndpoint. */
    public static final String APPLE_TOKEN_PATH = "/apple/auth/token";

    /** One request as received: method, path with its raw query, headers (names in lower case), body. */
    public static class Request {
        public final String method;
        public final String path;
        public final Map<String, String> headers;
        public final String body;

        Request(String method, String path, Map<String, String> headers, String body) {
            this.method = method;
            this.path = path;
            this.headers = headers;
            this.body = body;
        }

        public String header(String name) {
            return headers.get(name.toLowerCase(Locale.ROOT));
        }

        @Override
        public String toString() {
            return method + " " + path + " " + body;
        }
    }

    /** Every request received, in order, refused ones included. */
    public final List<Request> requests = new CopyOnWriteArrayList<>();
    /** The signed event tokens that /v2/query accepted, in order. */
    public final List<String> queries = new CopyOnWriteArrayList<>();

    private final HttpServer server;
    private final Map<String, String> issuedTokens = new ConcurrentHashMap<>();
    private final Set<String> reportedPurchaseTokens = ConcurrentHashMap.newKeySet();
    private final Map<String, int[]> refusals = new ConcurrentHashMap<>();
    private final AtomicInteger invoiceCount = new AtomicInteger();

    private GameServer(HttpServer server) {
        this.server = server;
        server.createContext("/", this::handle);
        server.start();
    }

    public static GameServer start() {
        try {
            return new GameServer(HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Requests whose path (with query) starts with pathPrefix, in order. */
    public List<Request> requests(String pathPrefix) {
        List<Request> list = new ArrayList<>();
        for (Request r : requests) {
            if (r.path.startsWith(pathPrefix)) list.add(r);
        }
        return list;
    }

    /** Every later request whose path starts with pathPrefix is answered with status (and a JSON error body). */
    public void refuse(String pathPrefix, int status) {
        refuse(pathPrefix, status, -1);
    }

    /** Only the next `times` such requests are refused; prefixes that overlap should not be refused at once. */
    public void refuse(String pathPrefix, int status, int times) {
        refusals.put(pathPrefix, new int[] {status, times});
    }

    public void clearRefusals() {
        refusals.clear();
    }

    private int refusal(String path) {
        for (Map.Entry<String, int[]> e : refusals.entrySet()) {
            int[] r = e.getValue();
            if (path.startsWith(e.getKey())) {
                synchronized (r) {
                    if (r[1] == 0) continue;
                    if (r[1] > 0) r[1]--;
                    return r[0];
                }
            }
        }
        return 0;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getRawPath();
            String query = ex.getRequestURI().getRawQuery();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> headers = new LinkedHashMap<>();
            for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet()) {
                headers.put(h.getKey().toLowerCase(Locale.ROOT), String.join(",", h.getValue()));
            }
            requests.add(new Request(method, query == null ? path : path + "?" + query, headers, body));

            int refused = refusal(path);
            String[] reply;
            if (refused != 0) {
                reply = json(refused, obj("error", "refused"));
            } else {
                try {
                    reply = answer(method, path, query, body);
                } catch (RuntimeException e) {
                    reply = json(400, obj("error", "bad request: " + e.getMessage()));
                }
            }
            byte[] out = reply[2].getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", reply[1]);
            ex.sendResponseHeaders(Integer.parseInt(reply[0]), out.length == 0 ? -1 : out.length);
            ex.getResponseBody().write(out);
        } finally {
            ex.close();
        }
    }

    private String[] answer(String method, String path, String query, String body) {
        boolean post = "POST".equals(method);
        if (path.equals("/v2/create_token") && "GET".equals(method)) {
            Map<String, String> params = queryParams(query);
            String device = params.containsKey("json") ? str(JsonParser.parseString(params.get("json")).getAsJsonObject(), "device_unique_identifier") : "";
            if (!"guestlogin".equals(params.get("sub")) || device.isEmpty()) return text(400, "no guest identity with a device id");
            String token = "gt." + b64url(device);
            issuedTokens.put(token, device);
            return text(200, token);
        }
        if (post && (path.equals("/id/tokeninfo") || path.equals("/identity/tokeninfo") || path.equals("/id/migration"))) {
            String device = issuedTokens.get(str(JsonParser.parseString(body).getAsJsonObject(), "id_token"));
            if (device == null) return text(400, "unknown token");
            return text(200, path.equals("/id/migration") ? "m-" + hash("migration:" + device) : "p-" + hash("player:" + device));
        }
        if (path.matches("/status/[^/]+/[^/]+") && "GET".equals(method)) {
            String[] parts = path.split("/");
            return json(200, obj("application_id", decode(parts[2]), "version", decode(parts[3]), "status", "OK"));
        }
        if (post && path.equals("/v2/query")) {
            String[] parts = body.trim().split("\\.");
            if (parts.length != 3) return json(400, obj("error", "not a signed token"));
            // The signature is not checked (the game's key is the client's own); the claims must be JSON.
            JsonObject claims = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8)).getAsJsonObject();
            queries.add(body.trim());
            return json(200, obj("status", "OK", "sub", str(claims, "sub")));
        }
        if (post && (path.equals("/payment/invoice") || path.equals("/payment/request"))) {
            JsonObject o = JsonParser.parseString(body).getAsJsonObject();
            boolean known = !str(o, "product_id").isEmpty();
            o.addProperty("status", known ? "SUCCESS" : "INVALID_PRODUCT");
            if (known) o.addProperty("invoice_id", "inv-" + invoiceCount.incrementAndGet());
            return json(200, o);
        }
        if (post && (path.equals("/payment/consume") || path.equals("/payment/complete"))) {
            JsonObject in = JsonParser.parseString(body).getAsJsonObject();
            boolean v3 = path.equals("/payment/complete");
            if (str(in, "product_id").isEmpty() || str(in, "purchase_token").isEmpty()) {
                return json(200, obj("status", "INVALID_PURCHASE", "product_id", str(in, "product_id")));
            }
            reportedPurchaseTokens.add(str(in, "purchase_token"));
            JsonObject o = obj("status", "SUCCESS");
            // /payment/complete sends the version 3 names: payment_id and bundle_id.
            String[] from = v3 ? new String[] {"payment_id", "bundle_id"} : new String[] {"order_id", "bundle_name"};
            o.add("order_id", in.get(from[0]));
            o.add("bundle_name", in.get(from[1]));
            for (String key : new String[] {"product_id", "purchase_token", "store", "invoice_time"}) o.add(key, in.get(key));
            return json(200, o);
        }
        if (post && path.equals("/payment/purchase")) {
            JsonObject o = JsonParser.parseString(body).getAsJsonObject();
            // Verified means the purchase token was reported through /payment/consume or /payment/complete.
            o.addProperty("status", reportedPurchaseTokens.contains(str(o, "purchase_token")) ? "SUCCESS" : "INVALID_PURCHASE");
            return json(200, o);
        }
        if (path.equals(APPLE_TOKEN_PATH)) {
            if (!post) return text(200, "");
            String form = new String(Base64.getMimeDecoder().decode(body.trim()), StandardCharsets.UTF_8);
            int at = form.indexOf("&state=");
            if (!form.startsWith("refresh_token=") || at < 0) return json(400, obj("error", "invalid_request"));
            String code = form.substring("refresh_token=".length(), at);
            String state = form.substring(at + "&state=".length());
            int bar = state.lastIndexOf('|');
            if (code.isEmpty() || "null".equals(code) || bar < 0) return json(400, obj("error", "invalid_grant"));
            return json(200, obj("id_token", "apple." + b64url(state.substring(bar + 1)) + "." + b64url(code), "state", state));
        }
        return json(404, obj("error", "no such endpoint: " + method + " " + path));
    }

    private static Map<String, String> queryParams(String query) {
        Map<String, String> params = new LinkedHashMap<>();
        if (query == null) return params;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            params.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return params;
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static String b64url(String s) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    private static String hash(String s) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
            return String.format("%016x", new BigInteger(1, Arrays.copyOf(d, 8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JsonObject obj(String... keysAndValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) o.addProperty(keysAndValues[i], keysAndValues[i + 1]);
        return o;
    }

    private static String[] json(int status, JsonObject o) {
        return new String[] {String.valueOf(status), "application/json; charset=utf-8", o.toString()};
    }

    private static String[] text(int status, String body) {
        return new String[] {String.valueOf(status), "text/plain; charset=utf-8", body};
    }
}
