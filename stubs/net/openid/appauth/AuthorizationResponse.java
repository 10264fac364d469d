/*
 * Stand-in for AppAuth's AuthorizationResponse (AppAuth is an AAR that Maven can't put on a class
 * path, and the real one is filled in by a browser redirect). fromIntent reads what the "browser"
 * (a test or the example) put in the result intent: the request that AuthorizationService's intent
 * carried (copy its extras over) plus the `code`, `state` and `id_token` extras. As the real one,
 * it gives no response for an `error` result or when the returned state is not the request's.
 */
package net.openid.appauth;

import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.Objects;

public class AuthorizationResponse {
    public final AuthorizationRequest request;
    public final String state;
    public final String authorizationCode;
    public final String idToken;

    private AuthorizationResponse(AuthorizationRequest request, String state,
            String authorizationCode, String idToken) {
        this.request = request;
        this.state = state;
        this.authorizationCode = authorizationCode;
        this.idToken = idToken;
    }

    public static AuthorizationResponse fromIntent(Intent intent) {
        AuthorizationRequest request = requestOf(intent);
        if (request == null || intent.hasExtra("error") || !stateMatches(intent, request)) {
            return null;
        }
        return new AuthorizationResponse(request, intent.getStringExtra("state"),
                intent.getStringExtra("code"), intent.getStringExtra("id_token"));
    }

    /** The code exchange for this response; the token endpoint answers it. */
    public TokenRequest createTokenExchangeRequest(Map<String, String> additionalExchangeParameters) {
        return new TokenRequest(request.configuration, request.clientId, "authorization_code",
                request.redirectUri, authorizationCode, null, request.codeVerifier,
                additionalExchangeParameters);
    }

    /** The request carried in the intent, or null when there is none. */
    static AuthorizationRequest requestOf(Intent intent) {
        if (intent == null) return null;
        String json = intent.getStringExtra(AuthorizationService.EXTRA_REQUEST);
        if (json == null) return null;
        try {
            return AuthorizationRequest.fromJson(new JSONObject(json));
        } catch (JSONException e) {
            throw new IllegalArgumentException("Intent contains a malformed authorization request", e);
        }
    }

    static boolean stateMatches(Intent intent, AuthorizationRequest request) {
        return Objects.equals(request.state, intent.getStringExtra("state"));
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("request", request.toJson());
        json.put("state", state);
        json.put("code", authorizationCode);
        json.put("id_token", idToken);
        return json;
    }

    static AuthorizationResponse fromJson(JSONObject json) throws JSONException {
        return new AuthorizationResponse(
                AuthorizationRequest.fromJson(json.getJSONObject("request")),
                AuthorizationRequest.optString(json, "state"),
                AuthorizationRequest.optString(json, "code"),
                AuthorizationRequest.optString(json, "id_token"));
    }
}
