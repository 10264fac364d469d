/*
 * Stand-in for AppAuth's AuthorizationRequest (AppAuth is an AAR that Maven can't put on a class
 * path). It keeps what its Builder was given and toUri() builds the authorization URL from it:
 * the endpoint plus client_id, response_type, redirect_uri, scope, state and response_mode (the
 * ones that were set). Unlike the real Builder it makes up no random state or PKCE verifier.
 */
package net.openid.appauth;

import android.net.Uri;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps what its Builder was given and turns it into the authorization URL or JSON.
 */
public class AuthorizationRequest {
    public final AuthorizationServiceConfiguration configuration;
    public final String clientId;
    final String responseType;
    final Uri redirectUri;
    final String scope;
    final String state;
    final String responseMode;
    final String codeVerifier;

    private AuthorizationRequest(AuthorizationServiceConfiguration configuration, String clientId,
            String responseType, Uri redirectUri, String scope, String state, String responseMode,
            String codeVerifier) {
        this.configuration = configuration;
        this.clientId = clientId;
        this.responseType = responseType;
        this.redirectUri = redirectUri;
        this.scope = scope;
        this.state = state;
        this.responseMode = responseMode;
        this.codeVerifier = codeVerifier;
    }

    /**
     * Unlike AppAuth, this never adds code_challenge or code_challenge_method, even when a code
     * verifier is set; AppAuth derives the challenge from the verifier and sends both.
     */
    public Uri toUri() {
        Uri.Builder uri = configuration.authorizationEndpoint.buildUpon()
                .appendQueryParameter("client_id", clientId)
                .appendQueryParameter("response_type", responseType)
                .appendQueryParameter("redirect_uri", redirectUri.toString());
        if (scope != null) uri.appendQueryParameter("scope", scope);
        if (state != null) uri.appendQueryParameter("state", state);
        if (responseMode != null) uri.appendQueryParameter("response_mode", responseMode);
        return uri.build();
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("configuration", configuration.toJson());
        json.put("clientId", clientId);
        json.put("responseType", responseType);
        json.put("redirectUri", redirectUri.toString());
        json.put("scope", scope);
        json.put("state", state);
        json.put("responseMode", responseMode);
        json.put("codeVerifier", codeVerifier);
        return json;
    }

    static AuthorizationRequest fromJson(JSONObject json) throws JSONException {
        return new AuthorizationRequest(
                AuthorizationServiceConfiguration.fromJson(json.getJSONObject("configuration")),
                json.getString("clientId"),
                json.getString("responseType"),
                Uri.parse(json.getString("redirectUri")),
                optString(json, "scope"),
                optString(json, "state"),
                optString(json, "responseMode"),
                optString(json, "codeVerifier"));
    }

    static String optString(JSONObject json, String name) throws JSONException {
        return json.isNull(name) ? null : json.getString(name);
    }

    public static class Builder {
        private final AuthorizationServiceConfiguration configuration;
        private final String clientId;
        private String responseType;
        private final Uri redirectUri;
        private String scope;
        private String state;
        private String responseMode;
        private String codeVerifier;

        /**
         * Unlike AppAuth's Builder, this checks none of its arguments, so a null configuration or
         * redirect URI fails only later, as a NullPointerException in toUri or toJson.
         */
        public Builder(AuthorizationServiceConfiguration configuration, String clientId,
                String responseType, Uri redirectUri) {
            this.configuration = configuration;
            this.clientId = clientId;
            this.responseType = responseType;
            this.redirectUri = redirectUri;
        }

        /** The scopes joined with spaces, as the scope parameter carries them. */
        public Builder setScopes(String... scopes) {
            this.scope = scopes.length == 0 ? null : TextUtils.join(" ", scopes);
            return this;
        }

        public Builder setState(String state) {
            this.state = state;
            return this;
        }

        public Builder setResponseMode(String responseMode) {
            this.responseMode = responseMode;
            return this;
        }

        public Builder setResponseType(String responseType) {
            this.responseType = responseType;
            return this;
        }

        public Builder setCodeVerifier(String codeVerifier) {
            this.codeVerifier = codeVerifier;
            return this;
        }

        public AuthorizationRequest build() {
            return new AuthorizationRequest(configuration, clientId, responseType, redirectUri,
                    scope, state, responseMode, codeVerifier);
        }
    }
}
