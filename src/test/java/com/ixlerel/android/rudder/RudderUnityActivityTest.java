/*
 * Drives RudderUnityActivity's static bridge methods under Robolectric and checks two outputs: the
 * events queued on the RudderClient and the "OnRudder" messages sent back to Unity, which Host
 * collects. Before each test, the bridge's static state is reset through reflection and its public
 * setters, and the client's queue is flushed. Each test then calls the bridge in the order a game
 * would and inspects the fields of queued events. Because the client, game object, contexts and
 * ids are static, a test sees whatever the reset leaves behind.
 */
package com.ixlerel.android.rudder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import com.ixlerel.Host;
import com.rudderstack.android.sdk.core.RudderClient;
import com.rudderstack.android.sdk.core.RudderConfig;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class RudderUnityActivityTest {
    private static final String URL = "https://dataplane.example";
    /**
     * One value of each JSON kind. The numbers test expects these types: 42 becomes an Integer,
     * 3.0 becomes Integer 3, 3000000000 becomes a Long because it exceeds Integer.MAX_VALUE
     * (2147483647), 2.5 stays a Double, null stays a key with a null value, and the array stays as
     * its JSON text "[1,2]".
     */
    private static final String TYPED = "{\"i\":42,\"w\":3.0,\"l\":3000000000,\"d\":2.5,\"b\":true,\"s\":\"5\",\"n\":null,\"a\":[1,2]}";

    /** The bridge's state outlives a test: no client, default game object, empty option, nothing put or queued. */
    @Before
    public void fresh() throws Exception {
        // The field is static, so set is given a null receiver, and setAccessible lets the test
        // write it whatever its declared access.
        Field client = RudderUnityActivity.class.getDeclaredField("rudderClient");
        client.setAccessible(true);
        client.set(null, null);
        RudderUnityActivity.setGameObject("LCP");
        RudderUnityActivity.clearAllCustomContext();
        RudderClient.putAdvertisingId(null);
        RudderClient.putAnonymousId(null);
        Host.launch();
        // Empties the queue on the client that getInstance answers, so events queued by an earlier
        // test cannot show up in this one.
        standIn().flush();
    }

    /** The stand-in's one client, made here if the bridge has not made it yet. */
    private static RudderClient standIn() {
        // The last test reads this client's queue directly, because there the bridge itself is
        // never set up.
        return RudderClient.getInstance(UnityPlayer.currentActivity, "k", new RudderConfig.Builder().withDataPlaneUrl(URL).build());
    }

    /** Sets up as the game does and answers the client, no messages kept. */
    private static RudderClient start() {
        RudderUnityActivity.initializeRudder(URL, "write-key");
        // Drops the OnRudderInitialized message that set-up sends, so later asserts count only
        // messages from the test body.
        UnityPlayer.messages.clear();
        return RudderUnityActivity.getRudderClient();
    }

    private static List<String> rudderMessages() {
        // The leading space matches a method name after the game object name, as in "LCP
        // OnRudderInitialized true".
        return Host.messages().stream().filter(m -> m.contains(" OnRudder")).collect(Collectors.toList());
    }

    private static RudderClient.Event last(RudderClient client) {
        // On an empty queue the index is -1 and get throws, so call this only after an event was
        // queued.
        return client.queue.get(client.queue.size() - 1);
    }

    @Test
    public void setUpKeepsSettingsTurnsTrackingOnAndTellsUnity() {
        RudderUnityActivity.initializeRudder(URL, "write-key");

        assertEquals(Collections.singletonList("LCP OnRudderInitialized true"), rudderMessages());
        assertTrue(RudderUnityActivity.isRudderInitialized());
        assertEquals(URL, RudderUnityActivity.getDataPlaneUrl());
        assertEquals("write-key", RudderUnityActivity.getWriteKey());

        UnityPlayer.messages.clear();
        RudderUnityActivity.optOut(true);
        // Opting out before this second set-up, then seeing "after" queued, shows that set-up
        // turns tracking back on. It also sends no OnRudder message the second time.
        RudderUnityActivity.initializeRudderWithContext(UnityPlayer.currentActivity.getApplicationContext(), URL, "other-key");
        RudderUnityActivity.track("after");

        assertEquals("other-key", RudderUnityActivity.getWriteKey());
        assertEquals("after", last(RudderUnityActivity.getRudderClient()).name);
        assertTrue(rudderMessages().isEmpty());
    }

    @Test
    public void eachEventReachesTheClientWithTheGlobalOption() {
        RudderClient client = start();
        RudderUnityActivity.putExternalId("adjustId", "adj-1");

        RudderUnityActivity.track("t");
        RudderUnityActivity.trackWithProperties("tp", "{\"p\":1}");
        RudderUnityActivity.identify("u1");
        RudderUnityActivity.identifyWithTraits("u2", "{\"t\":1}");
        RudderUnityActivity.screen("s");
        RudderUnityActivity.screenWithProperties("sp", "{\"p\":1}");
        RudderUnityActivity.screenWithCategory("sc", "menu", "{\"p\":1}");
        RudderUnityActivity.group("g");
        RudderUnityActivity.groupWithTraits("gt", "{\"t\":1}");
        RudderUnityActivity.alias("u3");
        RudderUnityActivity.reset();
        RudderUnityActivity.track("after-reset");
        RudderUnityActivity.optOut(true);
        RudderUnityActivity.track("dropped");
        RudderUnityActivity.optOut(false);

        List<String> seen = new ArrayList<>();
        for (RudderClient.Event e : client.queue) {
            // The label takes name, else groupId, else userId. Track, screen and group therefore
            // show their name or group, while identify and alias show a user, as in "alias:u3".
            // Neither reset nor the opted-out "dropped" track adds a label.
            seen.add(e.type + ":" + (e.name != null ? e.name : e.groupId != null ? e.groupId : e.userId));
            assertEquals("adj-1", e.externalIds.get("adjustId"));
        }
        assertEquals(Arrays.asList("track:t", "track:tp", "identify:u1", "identify:u2", "screen:s", "screen:sp",
                "screen:sc", "group:g", "group:gt", "alias:u3", "track:after-reset"), seen);
        // Queue positions: 1 is "tp", 3 is "u2", 6 is "sc" and 9 is the alias. The alias's
        // previousId is "u2", the user identified last.
        assertEquals(1, client.queue.get(1).properties.get("p"));
        assertEquals(1, client.queue.get(3).traits.get("t"));
        assertEquals("menu", client.queue.get(6).category);
        assertEquals("u2", client.queue.get(9).previousId);
        // Reset clears the identified user, so the event after it carries no userId.
        assertNull(last(client).userId);

        RudderUnityActivity.flush();
        assertTrue(client.queue.isEmpty());
        assertTrue(rudderMessages().isEmpty());
    }

    @Test
    public void theOptionReachesLaterEventsUntilRemovedOrCleared() {
        RudderClient client = start();
        RudderUnityActivity.putCustomContext("amplitude", "{\"device_id\":\"android-123\",\"inner\":{\"n\":2,\"deep\":{\"x\":1}}}");
        RudderUnityActivity.putExternalId("appsflyerId", "af-1");
        RudderUnityActivity.track("with");

        Map<String, Object> amplitude = last(client).customContexts.get("amplitude");
        assertEquals("android-123", amplitude.get("device_id"));
        Map<String, Object> inner = new HashMap<>();
        inner.put("n", 2);
        // Only one level of nesting becomes a map. The object under "deep" stays as its JSON text.
        inner.put("deep", "{\"x\":1}");
        assertEquals(inner, amplitude.get("inner"));
        assertEquals("af-1", last(client).externalIds.get("appsflyerId"));

        RudderUnityActivity.removeCustomContext("amplitude");
        RudderUnityActivity.track("removed");
        // Removing a context leaves an empty map under its key, not a missing key, and external
        // ids are untouched.
        assertTrue(last(client).customContexts.get("amplitude").isEmpty());
        assertEquals("af-1", last(client).externalIds.get("appsflyerId"));

        RudderUnityActivity.clearAllCustomContext();
        RudderUnityActivity.track("cleared");
        // Clearing empties both the custom contexts and the external ids.
        assertTrue(last(client).customContexts.isEmpty());
        assertTrue(last(client).externalIds.isEmpty());
    }

    @Test
    public void deviceAndAdInfoComeFromWhatWasPut() {
        RudderClient client = start();
        // With no id put, the advertising id reads as empty and ad tracking as false.
        assertEquals("{\"advertisingId\":\"\",\"adTrackingEnabled\":false}", RudderUnityActivity.getAdvertisingInfo());

        RudderUnityActivity.putAdvertisingId("ad-123");
        RudderUnityActivity.putAnonymousId("anon-1");
        RudderUnityActivity.putDeviceToken("token-1");
        RudderUnityActivity.track("t");

        assertEquals("ad-123", RudderUnityActivity.getAdvertisingId());
        assertTrue(RudderUnityActivity.isAdTrackingEnabled());
        assertEquals("{\"advertisingId\":\"ad-123\",\"adTrackingEnabled\":true}", RudderUnityActivity.getAdvertisingInfo());
        assertEquals("anon-1", last(client).anonymousId);
        assertEquals("token-1", RudderClient.deviceToken);
        // Device info is the model and the OS release joined by " / ".
        assertEquals(Build.MODEL + " / " + Build.VERSION.RELEASE, RudderUnityActivity.getDeviceInfo());
    }

    @Test
    public void numbersAreTypedByValueInPropertiesTraitsAndContexts() {
        RudderClient client = start();
        RudderUnityActivity.trackWithProperties("t", TYPED);
        RudderUnityActivity.identifyWithTraits("u", TYPED);
        RudderUnityActivity.putCustomContext("c", TYPED);
        RudderUnityActivity.track("c");

        // The same typing applies to properties, traits and context values. Index 2 is the track
        // "c", which carries context "c".
        for (Map<String, Object> m : Arrays.asList(client.queue.get(0).properties, client.queue.get(1).traits,
                client.queue.get(2).customContexts.get("c"))) {
            assertEquals(42, m.get("i"));
            assertEquals(3, m.get("w"));
            assertEquals(3000000000L, m.get("l"));
            assertEquals(2.5, m.get("d"));
            assertEquals(true, m.get("b"));
            assertEquals("5", m.get("s"));
            assertTrue(m.containsKey("n") && m.get("n") == null);
            assertEquals("[1,2]", m.get("a"));
        }
    }

    @Test
    public void badJsonStillSendsTheEvent() {
        RudderClient client = start();
        RudderUnityActivity.trackWithProperties("cut", "{\"a\":1,");
        RudderUnityActivity.screenWithProperties("array", "[1]");
        RudderUnityActivity.groupWithTraits("g", "not json");
        RudderUnityActivity.putCustomContext("c", "{oops");
        RudderUnityActivity.track("c");

        // Every call still queues its event, with an empty map where the JSON failed. This
        // includes a JSON array given where an object is parsed, and the context left empty under
        // "c". No error reaches Unity.
        assertEquals(4, client.queue.size());
        assertTrue(client.queue.get(0).properties.isEmpty());
        assertTrue(client.queue.get(1).properties.isEmpty());
        assertTrue(client.queue.get(2).traits.isEmpty());
        assertTrue(client.queue.get(3).customContexts.get("c").isEmpty());
        assertTrue(rudderMessages().isEmpty());
    }

    @Test
    public void callsBeforeSetUpOrWithoutSettingsOnlyReportErrors() {
        RudderUnityActivity.track("early");
        RudderUnityActivity.identifyWithTraits("u", "{}");
        RudderUnityActivity.optOut(true);
        assertEquals("{\"advertisingId\":\"\",\"adTrackingEnabled\":false}", RudderUnityActivity.getAdvertisingInfo());
        // Before set-up, these four calls together report five errors, all addressed to the game
        // object.
        assertEquals(5, rudderMessages().size());
        assertTrue(rudderMessages().stream().allMatch(m -> m.startsWith("LCP OnRudderError ")));

        UnityPlayer.messages.clear();
        RudderUnityActivity.initializeRudder("", "write-key");
        RudderUnityActivity.initializeRudder(URL, "");
        RudderUnityActivity.initializeRudderWithContext(UnityPlayer.currentActivity, URL, null);
        assertFalse(RudderUnityActivity.isRudderInitialized());
        // An empty URL, an empty key and a null key all leave the bridge uninitialized, with two
        // errors reported among the three calls.
        assertEquals(2, rudderMessages().size());
        assertTrue(rudderMessages().stream().allMatch(m -> m.startsWith("LCP OnRudderError ")));

        // With an empty game object name, nothing is sent to Unity, and the track call queues
        // nothing.
        RudderUnityActivity.setGameObject("");
        UnityPlayer.messages.clear();
        RudderUnityActivity.track("silent");
        assertTrue(rudderMessages().isEmpty());
        assertTrue(standIn().queue.isEmpty());
    }
}
