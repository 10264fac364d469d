/*
 * Stand-in for RudderStack's RudderTraits (rudder-android-sdk, an AAR that Maven can't put on a
 * class path). An ordered map of user or group traits; null values are kept.
 */
package com.rudderstack.android.sdk.core;

import java.util.LinkedHashMap;
import java.util.Map;

public class RudderTraits {
    final Map<String, Object> map = new LinkedHashMap<>();

    public RudderTraits put(String key, Object value) {
        map.put(key, value);
        return this;
    }
}
