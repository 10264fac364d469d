/*
 * Stand-in for AppAuth's TokenResponse (AppAuth is an AAR that Maven can't put on a class path).
 * It keeps the id token and refresh token the token endpoint stand-in made from a TokenRequest.
 */
package net.openid.appauth;

import org.json.JSONException;
import org.json.JSONObject;

public class TokenResponse {
    public final String idToken;
    final String refreshToken;

    TokenResponse(String idToken, String refreshToken) {
        this.idToken = idToken;
        this.refreshToken = refreshToken;
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id_token", idToken);
        json.put("refresh_token", refreshToken);
        return json;
    }

    static TokenResponse fromJson(JSONObject json) throws JSONException {
        return new TokenResponse(AuthorizationRequest.optString(json, "id_token"),
                AuthorizationRequest.optString(json, "refresh_token"));
    }
}
