package com.ixlerel;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;

import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** What the tests share: Unity's launch of the plug-in, its messages, and the passing of time. */
public final class Host {
    private Host() { }

    /** Launches OverrideUnityActivity as Unity does, with no messages kept from before. */
    public static OverrideUnityActivity launch() {
        return launch(null).get();
    }

    /** Launches with that launch intent (null for a plain one); answers the controller for later lifecycle calls. */
    public static ActivityController<OverrideUnityActivity> launch(Intent intent) {
        UnityPlayer.messages.clear();
        ActivityController<OverrideUnityActivity> controller = Robolectric.buildActivity(OverrideUnityActivity.class, intent).setup();
        idle();
        return controller;
    }

    /** Installs a package on the device, such as Play services or the Play Store. */
    public static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, its clock moving with real time, until the condition holds or the seconds pass. */
    public static boolean await(BooleanSupplier condition, double seconds) {
        long end = SystemClock.uptimeMillis() + (long) (seconds * 1000);
        while (!condition.getAsBoolean()) {
            if (SystemClock.uptimeMillis() >= end) return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        return true;
    }

    /** The messages sent to Unity so far, as "object method message". */
    public static List<String> messages() {
        synchronized (UnityPlayer.messages) {
            return new ArrayList<>(UnityPlayer.messages);
        }
    }

    /** Waits for a message to Unity whose method is the given one and answers its text, or null. */
    public static String awaitMessage(String method, double seconds) {
        String[] found = new String[1];
        await(() -> {
            for (String m : messages()) {
                String[] parts = m.split(" ", 3);
                if (parts[1].equals(method)) {
                    found[0] = parts[2];
                    return true;
                }
            }
            return false;
        }, seconds);
        return found[0];
    }
}
