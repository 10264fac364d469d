/*
 * Stand-in for RudderStack's RudderOption (rudder-android-sdk, an AAR that Maven can't put on a
 * class path). It keeps custom contexts by key and external ids by type (a later put for the same
 * key or type replaces the earlier one); each event copies them when it is made.
 */
package com.rudderstack.android.sdk.core;

import java.util.LinkedHashMap;
import java.util.Map;

public class RudderOption {
    final Map<String, Map<String, Object>> customContexts = new LinkedHashMap<>();
    final Map<String, String> externalIds = new LinkedHashMap<>();

    public RudderOption putCustomContext(String key, Map<String, Object> context) {
        customContexts.put(key, context);
        return this;
    }

    public RudderOption putExternalId(String type, String id) {
        externalIds.put(type, id);
        return this;
    }
}
