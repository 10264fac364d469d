/*
 * Stand-in for the Facebook SDK's AccessToken (facebook-core, an AAR that Maven can't put on a
 * class path; real tokens come from Facebook's servers). It holds the token string the login
 * screen returned. The current token is the one of the last successful login, until logOut.
 */
package com.facebook;

public class AccessToken {
    private static AccessToken current;

    private final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    /** The token of the last successful login, or null before one or after logOut. */
    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    /** Set by LoginManager on success, cleared (null) on logOut. */
    public static void setCurrentAccessToken(AccessToken token) {
        current = token;
    }
}
