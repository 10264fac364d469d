/*
 * Stand-in for RudderStack's RudderContext (rudder-android-sdk, an AAR that Maven can't put on a
 * class path). It does not collect an advertising id from the device: the advertising id is the
 * one given to RudderClient.putAdvertisingId, and ad tracking counts as enabled when one is set.
 */
package com.rudderstack.android.sdk.core;

public class RudderContext {
    RudderContext() { }

    public String getAdvertisingId() {
        return RudderClient.advertisingId;
    }

    public boolean isAdTrackingEnabled() {
        String id = RudderClient.advertisingId;
        return id != null && !id.isEmpty();
    }
}
