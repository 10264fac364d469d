/*
 * Stand-in for AppAuth's AuthorizationServiceConfiguration (AppAuth is an AAR that Maven can't put
 * on a class path). It keeps the provider's authorization and token endpoints it is built with and
 * writes them to / reads them from JSON for the request carried through the browser and AuthState.
 */
package net.openid.appauth;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthorizationServiceConfiguration {
    final Uri authorizationEndpoint;
    public final Uri tokenEndpoint;

    public AuthorizationServiceConfiguration(Uri authorizationEndpoint, Uri tokenEndpoint) {
        this.authorizationEndpoint = authorizationEndpoint;
        this.tokenEndpoint = tokenEndpoint;
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("authorizationEndpoint", authorizationEndpoint.toString());
        json.put("tokenEndpoint", tokenEndpoint.toString());
        return json;
    }

    static AuthorizationServiceConfiguration fromJson(JSONObject json) throws JSONException {
        return new AuthorizationServiceConfiguration(
                Uri.parse(json.getString("authorizationEndpoint")),
                Uri.parse(json.getString("tokenEndpoint")));
    }
}
