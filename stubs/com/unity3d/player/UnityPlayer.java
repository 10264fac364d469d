/*
 * Stand-in for Unity's UnityPlayer (unity-classes.jar, shipped only inside the Unity engine, not in
 * any registry). It keeps the activity Unity runs in, and UnitySendMessage, instead of reaching a
 * C# GameObject, prints the call as one line and keeps it in order for the example and tests.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
    public static Activity currentActivity;

    /** Every message sent so far, as "object method message", in order. */
    public static final List<String> messages = new ArrayList<>();

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        String line = gameObject + " " + methodName + " " + message;
        Log.d("Unity", "UnitySendMessage " + line);
        System.out.println("UnitySendMessage " + line);
        synchronized (messages) {
            messages.add(line);
        }
    }
}
