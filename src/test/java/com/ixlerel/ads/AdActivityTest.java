/*
 * Robolectric tests of AdActivity and AdMob, checking the "LCP" messages sent to Unity. They cover
 * the advertising id with and without Play services, rewarded and interstitial load and show,
 * lifecycle calls reaching the rewarded ad, empty unit ids, and calls before init. Each test
 * launches through Host, which clears earlier messages. A test resets static state it depends on,
 * such as advertisingId, the unit ids or AdMob's ad, because that state outlives a test.
 */
package com.ixlerel.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.ixlerel.Host;
import com.ixlerel.OverrideUnityActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AdActivityTest {
    /**
     * The messages a full rewarded show sends, in order, with the reward type "reward" that
     * rewardedVideoLoadsAndShowsWithItsReward restores.
     */
    private static final List<String> SHOWN = List.of("LCP OnRewardedVideoAdOpened", "LCP OnRewardedVideoStarted",
            "LCP OnRewardedVideoCompleted", "LCP OnRewarded reward", "LCP OnRewardedVideoAdClosed");

    @Test
    public void advertisingIdIsTheDevicesOnceLookedUp() throws Exception {
        Host.install("com.google.android.gms");
        // Reset so that the lookup runs again on this launch; the static keeps its value across
        // tests.
        AdActivity.advertisingId = null;
        OverrideUnityActivity activity = Host.launch();

        // The lookup runs in the background, so this waits up to 5 seconds for a non-empty id
        // before comparing it with the client's id.
        assertTrue(Host.await(() -> !AdActivity.getAdvertisingId().isEmpty(), 5));
        assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(activity).getId(), AdActivity.getAdvertisingId());
    }

    @Test
    public void advertisingIdIsEmptyWithoutPlayServices() throws Exception {
        AdActivity.advertisingId = null;
        Host.launch();
        lookupDone();

        assertEquals("", AdActivity.getAdvertisingId());
    }

    @Test
    public void rewardedVideoLoadsAndShowsWithItsReward() {
        Host.launch();
        // The reward type reaches Unity as the text after OnRewarded; it is restored in finally so
        // that later tests see "reward".
        MobileAds.setHostReward("coins", 5);
        try {
            AdActivity.init();
            AdActivity.rewardedVideoLoad();
            Host.idle();
            assertEquals(List.of("LCP OnRewardedVideoAdLoaded"), sent());

            UnityPlayer.messages.clear();
            AdActivity.rewardedVideoShow();
            Host.idle();
            assertEquals(List.of("LCP OnRewardedVideoAdOpened", "LCP OnRewardedVideoStarted",
                    "LCP OnRewardedVideoCompleted", "LCP OnRewarded coins", "LCP OnRewardedVideoAdClosed"), sent());
        } finally {
            MobileAds.setHostReward("reward", 1);
        }
    }

    @Test
    public void interstitialLoadsAndShows() {
        Host.launch();
        AdActivity.init();
        AdActivity.interstitialLoad();
        Host.idle();
        assertEquals(List.of("LCP OnInterstitialAdLoaded"), sent());

        UnityPlayer.messages.clear();
        AdActivity.interstitialShow();
        Host.idle();
        assertEquals(List.of("LCP OnInterstitialAdOpened", "LCP OnInterstitialAdClosed"), sent());
    }

    @Test
    public void lifecycleReachesTheRewardedAd() {
        ActivityController<OverrideUnityActivity> controller = Host.launch(null);
        AdActivity.init();
        List<String> calls = new ArrayList<>();
        RewardedVideoAd ad = AdMob.getInstance().ad;
        // Wraps the created ad in a proxy that records each call's name and passes the call on to
        // the real ad.
        AdMob.getInstance().ad = (RewardedVideoAd) Proxy.newProxyInstance(RewardedVideoAd.class.getClassLoader(),
                new Class<?>[]{RewardedVideoAd.class}, (p, m, args) -> {
                    calls.add(m.getName());
                    return m.invoke(ad, args);
                });

        // stop is not forwarded to the ad, so five lifecycle steps yield four recorded calls.
        controller.pause().resume().pause().stop().destroy();
        Host.idle();

        assertEquals(List.of("pause", "resume", "pause", "destroy"), calls);
    }

    @Test
    public void emptyUnitIdsFailToLoadAndNothingShows() {
        Host.launch();
        // With empty unit ids, a show before any load sends nothing, each load fails with code 1,
        // and a show after a failed load sends nothing.
        AdActivity.adUnitId = "";
        AdActivity.interstitialUnitId = "";
        AdActivity.init();
        AdActivity.rewardedVideoShow();
        AdActivity.interstitialShow();
        Host.idle();
        assertEquals(List.of(), sent());

        AdActivity.rewardedVideoLoad();
        AdActivity.interstitialLoad();
        Host.idle();
        AdActivity.rewardedVideoShow();
        AdActivity.interstitialShow();
        Host.idle();
        assertEquals(List.of("LCP OnRewardedVideoAdFailedToLoad 1", "LCP OnInterstitialAdFailedToLoad 1"), sent());
    }

    @Test
    public void rewardedVideoAdFailsAtOnceAndLoadsThenShowsTheLoadedAd() {
        Host.launch();
        AdActivity.init();

        // The failure with code 9 is sent before any idle, while the load it starts sends Loaded
        // only after idle; the second call then shows the loaded ad.
        AdActivity.rewardedVideoAd();
        assertEquals(List.of("LCP OnRewardedVideoAdFailedToLoad 9"), sent());
        Host.idle();
        assertEquals(List.of("LCP OnRewardedVideoAdFailedToLoad 9", "LCP OnRewardedVideoAdLoaded"), sent());

        UnityPlayer.messages.clear();
        AdActivity.rewardedVideoAd();
        Host.idle();
        assertEquals(SHOWN, sent());
    }

    @Test
    public void lifecycleBeforeInitDoesNothing() {
        // With no ad, the lifecycle calls have nothing to reach, and nothing is sent.
        AdMob.getInstance().ad = null;
        ActivityController<OverrideUnityActivity> controller = Host.launch(null);

        controller.pause().resume().pause().stop().destroy();
        Host.idle();

        assertEquals(List.of(), sent());
    }

    /** AsyncTask.execute runs its tasks one after another, so a later one ends after the lookup. */
    private static void lookupDone() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.execute(done::countDown);
        // Fails if the later task has not run within 5 seconds.
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    private static List<String> sent() {
        // Trimming drops the space left by an empty message, so "LCP OnRewardedVideoAdLoaded "
        // compares equal to "LCP OnRewardedVideoAdLoaded".
        return Host.messages().stream().map(String::trim).collect(Collectors.toList());
    }
}
