/*
 * Stand-in for the Facebook SDK's FacebookException (facebook-core, an AAR that Maven can't put on
 * a class path). A plain unchecked exception carrying the error message of a failed login.
 */
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
