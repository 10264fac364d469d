/*
 * Stand-in for RudderStack's RudderClient (rudder-android-sdk, an AAR that Maven can't put on a
 * class path; the real one uploads events to a RudderStack data plane). getInstance needs a context,
 * a write key and a config with a data plane URL, and keeps one client for the process. Each
 * track/identify/screen/group/alias call becomes an Event in the client's public `queue` and in
 * Logcat, unless the client is opted out; flush writes the queued events to Logcat as sent and
 * empties the queue. The advertising id, anonymous id and device token put here are kept in the
 * static fields of the same names.
 */
package com.rudderstack.android.sdk.core;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RudderClient {
    private static final String TAG = "RudderClient";
    private static RudderClient instance;

    /** What putAdvertisingId, putAnonymousId and putDeviceToken kept; null until put. */
    public static volatile String advertisingId;
    public static volatile String anonymousId;
    public static volatile String deviceToken;

    /** One message as it would go to the data plane. Fields a type doesn't use are null. */
    public static class Event {
        public final String type;          // "track", "identify", "screen", "group" or "alias"
        public final String name;          // track: event name; screen: screen name
        public final String category;      // screen only
        public final String groupId;       // group only
        public final String previousId;    // alias only: the user id before the alias
        public final String userId;        // the user at the time of the call (after identify/alias)
        public final String anonymousId;
        public final Map<String, Object> properties;   // track and screen
        public final Map<String, Object> traits;       // identify and group
        public final Map<String, Map<String, Object>> customContexts;
        public final Map<String, String> externalIds;

        Event(String type, String name, String category, String groupId, String previousId,
              String userId, Map<String, Object> properties, Map<String, Object> traits,
              RudderOption option) {
            this.type = type;
            this.name = name;
            this.category = category;
            this.groupId = groupId;
            this.previousId = previousId;
            this.userId = userId;
            this.anonymousId = RudderClient.anonymousId;
            this.properties = properties == null ? null : new LinkedHashMap<>(properties);
            this.traits = traits == null ? null : new LinkedHashMap<>(traits);
            this.customContexts = new LinkedHashMap<>();
            this.externalIds = new LinkedHashMap<>();
            if (option != null) {
                for (Map.Entry<String, Map<String, Object>> e : option.customContexts.entrySet()) {
                    customContexts.put(e.getKey(),
                            e.getValue() == null ? null : new LinkedHashMap<>(e.getValue()));
                }
                externalIds.putAll(option.externalIds);
            }
        }

        @Override
        public String toString() {
            return "type=" + type + " name=" + name + " category=" + category + " groupId=" + groupId
                    + " previousId=" + previousId + " userId=" + userId + " anonymousId=" + anonymousId
                    + " properties=" + properties + " traits=" + traits
                    + " customContexts=" + customContexts + " externalIds=" + externalIds;
        }
    }

    /** Events made and not yet flushed, in order. */
    public final List<Event> queue = new ArrayList<>();
    /** The data plane URL from the config the client was made with. */
    public final String dataPlaneUrl;

    private final RudderContext rudderContext = new RudderContext();
    private String userId;
    private boolean optedOut;

    private RudderClient(String dataPlaneUrl) {
        this.dataPlaneUrl = dataPlaneUrl;
    }

    /** The one client; made by the first call, later calls return it unchanged. */
    public static synchronized RudderClient getInstance(Context context, String writeKey, RudderConfig config) {
        if (context == null) throw new IllegalArgumentException("context is null");
        if (writeKey == null || writeKey.isEmpty()) throw new IllegalArgumentException("write key is empty");
        if (config == null || config.dataPlaneUrl == null || config.dataPlaneUrl.isEmpty()) {
            throw new IllegalArgumentException("data plane URL is empty");
        }
        if (instance == null) {
            instance = new RudderClient(config.dataPlaneUrl);
            Log.d(TAG, "client for " + config.dataPlaneUrl);
        }
        return instance;
    }

    public static void putAdvertisingId(String id) {
        advertisingId = id;
    }

    public static void putAnonymousId(String id) {
        anonymousId = id;
    }

    public static void putDeviceToken(String token) {
        deviceToken = token;
    }

    public void track(String event, RudderProperty property, RudderOption option) {
        add(new Event("track", event, null, null, null, currentUser(), mapOf(property), null, option));
    }

    public void identify(String userId, RudderTraits traits, RudderOption option) {
        synchronized (this) {
            this.userId = userId;
        }
        add(new Event("identify", null, null, null, null, userId, null, mapOf(traits), option));
    }

    public void screen(String screenName, String category, RudderProperty property, RudderOption option) {
        add(new Event("screen", screenName, category, null, null, currentUser(), mapOf(property), null, option));
    }

    public void group(String groupId, RudderTraits traits, RudderOption option) {
        add(new Event("group", null, null, groupId, null, currentUser(), null, mapOf(traits), option));
    }

    public void alias(String newId, RudderOption option) {
        String previousId;
        synchronized (this) {
            previousId = userId != null ? userId : anonymousId;
            userId = newId;
        }
        add(new Event("alias", null, null, null, previousId, newId, null, null, option));
    }

    /** Forgets the user; later events carry no user id until the next identify or alias. */
    public synchronized void reset() {
        userId = null;
        Log.d(TAG, "reset");
    }

    /** Writes every queued event to Logcat as sent and empties the queue. */
    public void flush() {
        synchronized (queue) {
            for (Event e : queue) Log.d(TAG, "sent " + e);
            Log.d(TAG, "flush: " + queue.size() + " events");
            queue.clear();
        }
    }

    /** While opted out, new events are dropped. */
    public synchronized void optOut(boolean optOut) {
        optedOut = optOut;
        Log.d(TAG, "optOut " + optOut);
    }

    public RudderContext getRudderContext() {
        return rudderContext;
    }

    private synchronized String currentUser() {
        return userId;
    }

    private void add(Event event) {
        synchronized (this) {
            if (optedOut) {
                Log.d(TAG, "opted out, dropped " + event);
                return;
            }
        }
        Log.d(TAG, "queued " + event);
        synchronized (queue) {
            queue.add(event);
        }
    }

    private static Map<String, Object> mapOf(RudderProperty property) {
        return property == null ? new LinkedHashMap<>() : property.map;
    }

    private static Map<String, Object> mapOf(RudderTraits traits) {
        return traits == null ? new LinkedHashMap<>() : traits.map;
    }
}
