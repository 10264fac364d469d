/*
 * Stand-in for RudderStack's RudderProperty (rudder-android-sdk, an AAR that Maven can't put on a
 * class path). An ordered map of event properties; null values are kept.
 */
package com.rudderstack.android.sdk.core;

import java.util.LinkedHashMap;
import java.util.Map;

public class RudderProperty {
    final Map<String, Object> map = new LinkedHashMap<>();

    public RudderProperty put(String key, Object value) {
        map.put(key, value);
        return this;
    }
}
