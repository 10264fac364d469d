package com.ixlerel;

import android.content.Intent;
import android.os.Bundle;

/**
 * Base of the bridges that follow the host activity's lifecycle. OverrideUnityActivity forwards
 * each of its lifecycle calls here; a bridge overrides the ones it needs.
 */
public class UnityActivityListener {
    public void onCreate(Bundle savedInstanceState) { }

    public void onStart() { }

    public void onResume() { }

    public void onPause() { }

    public void onDestroy() { }

    public void onNewIntent(Intent intent) { }

    public void onActivityResult(int requestCode, int resultCode, Intent data) { }
}
