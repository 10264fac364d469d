/*
 * Stand-in for Unity's UnityPlayerActivity (shipped only inside the Unity engine). It is a plain
 * Activity that makes itself UnityPlayer.currentActivity on creation; no engine or scene runs.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
    }
}
