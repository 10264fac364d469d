/*
 * Stand-in for AppAuth's TokenRequest (AppAuth is an AAR that Maven can't put on a class path).
 * Opaque to the app: it keeps what it was made from (a code exchange or a refresh) for the token
 * endpoint stand-in in AuthorizationService.performTokenRequest.
 */
package net.openid.appauth;

import android.net.Uri;

import java.util.Map;

public class TokenRequest {
    final AuthorizationServiceConfiguration configuration;
    final String clientId;
    final String grantType;
    final Uri redirectUri;
    final String authorizationCode;
    final String refreshToken;
    final String codeVerifier;
    final Map<String, String> additionalParameters;

    TokenRequest(AuthorizationServiceConfiguration configuration, String clientId, String grantType,
            Uri redirectUri, String authorizationCode, String refreshToken, String codeVerifier,
            Map<String, String> additionalParameters) {
        this.configuration = configuration;
        this.clientId = clientId;
        this.grantType = grantType;
        this.redirectUri = redirectUri;
        this.authorizationCode = authorizationCode;
        this.refreshToken = refreshToken;
        this.codeVerifier = codeVerifier;
        this.additionalParameters = additionalParameters;
    }
}
