/*
 * Checks that one launch of OverrideUnityActivity makes it Unity's current activity, gives
 * CoreUnityActivity, CoreActivity and Store the same application id, and sets the core version, so
 * each bridge's onCreate ran during launch.
 */
package com.ixlerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.ixlerel.android.CoreActivity;
import com.ixlerel.android.CoreUnityActivity;
import com.ixlerel.android.iap.Store;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launchRunsEveryBridgesOnCreate() {
        OverrideUnityActivity activity = Host.launch();

        assertSame(activity, UnityPlayer.currentActivity);
        assertEquals("100000001", CoreUnityActivity.getApplicationId());
        assertEquals("100000001", CoreActivity.getInstance().applicationId);
        assertEquals("4.3.6", CoreActivity.getInstance().version);
        assertEquals("100000001", Store.applicationId);
    }
}
