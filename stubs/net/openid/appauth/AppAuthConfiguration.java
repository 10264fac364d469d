/*
 * Stand-in for AppAuth's AppAuthConfiguration (AppAuth is an AAR that Maven can't put on a class
 * path, and its browser flow needs a real browser). It only keeps the BrowserMatcher it is built
 * with (any browser when none is set), which AuthorizationService uses to pick a browser.
 */
package net.openid.appauth;

import net.openid.appauth.browser.BrowserMatcher;

public class AppAuthConfiguration {
    final BrowserMatcher browserMatcher;

    private AppAuthConfiguration(BrowserMatcher browserMatcher) {
        this.browserMatcher = browserMatcher;
    }

    public static class Builder {
        private BrowserMatcher browserMatcher = descriptor -> true;

        public Builder() {
        }

        public Builder setBrowserMatcher(BrowserMatcher browserMatcher) {
            this.browserMatcher = browserMatcher;
            return this;
        }

        public AppAuthConfiguration build() {
            return new AppAuthConfiguration(browserMatcher);
        }
    }
}
