/*
 * Stand-in for AppAuth's BrowserMatcher (AppAuth is an AAR that Maven can't put on a class path).
 * The app passes one as a lambda; AuthorizationService asks it about each installed browser.
 */
package net.openid.appauth.browser;

public interface BrowserMatcher {
    boolean matches(BrowserDescriptor descriptor);
}
