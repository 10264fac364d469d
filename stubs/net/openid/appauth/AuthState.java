/*
 * Stand-in for AppAuth's AuthState (AppAuth is an AAR that Maven can't put on a class path). It
 * keeps the last authorization response, the last token response, the current refresh and id
 * tokens and the last error, round-trips through JSON, and makes a refresh request from the kept
 * refresh token.
 */
package net.openid.appauth;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;

/**
 * Holds the last authorization and token responses, the current refresh and id tokens and the last
 * error across an authorization and its refreshes; unlike AppAuth's AuthState, whose no-argument
 * constructor is public, a state here can only start from an authorization response or from
 * jsonDeserialize.
 */
public class AuthState {
    private AuthorizationResponse lastAuthorizationResponse;
    private TokenResponse lastTokenResponse;
    private AuthorizationException authorizationException;
    private String refreshToken;
    private String idToken;

    private AuthState() {
    }

    public AuthState(AuthorizationResponse authResponse, AuthorizationException authError) {
        this.lastAuthorizationResponse = authResponse;
        this.authorizationException = authError;
        if (authResponse != null) {
            this.idToken = authResponse.idToken;
        }
    }

    public void update(TokenResponse tokenResponse, AuthorizationException authException) {
        if (authException != null) {
            this.authorizationException = authException;
            return;
        }
        this.authorizationException = null;
        this.lastTokenResponse = tokenResponse;
        if (tokenResponse != null) {
            if (tokenResponse.refreshToken != null) this.refreshToken = tokenResponse.refreshToken;
            if (tokenResponse.idToken != null) this.idToken = tokenResponse.idToken;
        }
    }

    public AuthorizationResponse getLastAuthorizationResponse() {
        return lastAuthorizationResponse;
    }

    public TokenRequest createTokenRefreshRequest() {
        if (refreshToken == null) {
            throw new IllegalStateException("No refresh token available for refresh request");
        }
        if (lastAuthorizationResponse == null) {
            throw new IllegalStateException("No authorization configuration available for refresh request");
        }
        AuthorizationRequest request = lastAuthorizationResponse.request;
        return new TokenRequest(request.configuration, request.clientId, "refresh_token",
                request.redirectUri, null, refreshToken, null, Collections.emptyMap());
    }

    public String jsonSerializeString() {
        try {
            JSONObject json = new JSONObject();
            if (lastAuthorizationResponse != null) {
                json.put("lastAuthorizationResponse", lastAuthorizationResponse.toJson());
            }
            if (lastTokenResponse != null) {
                json.put("lastTokenResponse", lastTokenResponse.toJson());
            }
            if (authorizationException != null) {
                json.put("error", authorizationException.error);
                json.put("errorMessage", authorizationException.getMessage());
            }
            json.put("refreshToken", refreshToken);
            json.put("idToken", idToken);
            return json.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static AuthState jsonDeserialize(String jsonStr) throws JSONException {
        JSONObject json = new JSONObject(jsonStr);
        AuthState state = new AuthState();
        if (json.has("lastAuthorizationResponse")) {
            state.lastAuthorizationResponse =
                    AuthorizationResponse.fromJson(json.getJSONObject("lastAuthorizationResponse"));
        }
        if (json.has("lastTokenResponse")) {
            state.lastTokenResponse = TokenResponse.fromJson(json.getJSONObject("lastTokenResponse"));
        }
        if (json.has("error")) {
            // The restored error keeps only its code, because the description is passed as null;
            // AppAuth's AuthState restores its stored exception with its description.
            state.authorizationException = new AuthorizationException(json.getString("error"), null);
        }
        state.refreshToken = AuthorizationRequest.optString(json, "refreshToken");
        state.idToken = AuthorizationRequest.optString(json, "idToken");
        return state;
    }
}
