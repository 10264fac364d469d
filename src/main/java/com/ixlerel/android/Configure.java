package com.ixlerel.android;

import com.ixlerel.android.model.ConfigData;

/**
 * The configuration Unity hands in through CoreActivity.configure. getUrl() is the game server's
 * base URL without a trailing slash: testUrl while testMode is on and testUrl is set, else the
 * service URL.
 */
public class Configure extends ConfigData {
    private static Configure instance = new Configure();

    public static Configure getInstance() {
        return instance;
    }

    public static void setInstance(Configure configure) {
        instance = configure;
    }

    public String getUrl() {
        return testMode && testUrl != null ? testUrl : getServiceUrl();
    }
}
