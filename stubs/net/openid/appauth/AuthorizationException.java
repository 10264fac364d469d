/*
 * Stand-in for AppAuth's AuthorizationException (AppAuth is an AAR that Maven can't put on a class
 * path). It carries an OAuth error code. fromIntent reads the `error` extra (and `error_description`
 * if given) that the "browser" returned, reports "state_mismatch" when the returned state is not
 * the request's, and gives null otherwise. The token endpoint stand-in also answers with one.
 */
package net.openid.appauth;

import android.content.Intent;

public class AuthorizationException extends Exception {
    public final String error;

    AuthorizationException(String error, String description) {
        super(description == null ? error : error + ": " + description);
        this.error = error;
    }

    public static AuthorizationException fromIntent(Intent intent) {
        if (intent == null) return null;
        if (intent.hasExtra("error")) {
            return new AuthorizationException(intent.getStringExtra("error"),
                    intent.getStringExtra("error_description"));
        }
        AuthorizationRequest request = AuthorizationResponse.requestOf(intent);
        if (request != null && !AuthorizationResponse.stateMatches(intent, request)) {
            return new AuthorizationException("state_mismatch",
                    "returned state " + intent.getStringExtra("state") + " is not the request's " + request.state);
        }
        return null;
    }
}
