/*
 * Hosts the Unity player and passes each lifecycle callback, after the Unity base class has
 * handled it, to a fixed array of listeners. Permission results for request code 0 are reported to
 * Unity as messages to the MacaronPermission object. The return from the app-details settings
 * screen is reported the same way. Activity results with any other request code go first to the
 * base class, then to every listener in array order.
 */
package com.ixlerel;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.ixlerel.ads.AdActivity;
import com.ixlerel.android.CoreActivity;
import com.ixlerel.android.CoreUnityActivity;
import com.ixlerel.android.auth.AuthUnityActivity;
import com.ixlerel.android.facebook.FacebookUnityActivity;
import com.ixlerel.android.firebase.FirebaseUnityActivity;
import com.ixlerel.android.iap.IapUnityActivity;
import com.save;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class OverrideUnityActivity extends UnityPlayerActivity {
	/**
	 * Request code for the settings screen. onActivityResult matches it to send
	 * DetailSettingCallback instead of forwarding the result.
	 */
	public static final int REQ_CODE_REQUEST_SETTING = 20;
	/**
	 * Set in onCreate to the most recently created instance, and null before any onCreate has run.
	 */
	public static Context mContext;
	/**
	 * Array order is the order in which each listener receives every forwarded callback. Some
	 * entries come from getInstance, and others are created anew for each activity instance.
	 */
	private final UnityActivityListener[] listeners = { CoreActivity.getInstance(), new CoreUnityActivity(),
			new AuthUnityActivity(), FacebookUnityActivity.getInstance(), new FirebaseUnityActivity(),
			IapUnityActivity.getInstance(), new AdActivity() };
    /** Called when the activity is first created. */

    @Override protected void onCreate(Bundle savedInstanceState) {

    	save.a(this);
        super.onCreate(savedInstanceState);
        mContext = this;
        Log.d("Unity", "Plugin : onCreate()");
        // Listeners run only after the base class has finished its own onCreate, so they start
        // after the Unity player is set up.
        for (UnityActivityListener l : listeners) l.onCreate(savedInstanceState);
    } 

    @Override protected void onStart() { super.onStart(); for (UnityActivityListener l : listeners) l.onStart(); }
    @Override protected void onResume() { super.onResume(); for (UnityActivityListener l : listeners) l.onResume(); }
    @Override protected void onPause() { super.onPause(); for (UnityActivityListener l : listeners) l.onPause(); }
    @Override protected void onDestroy() { super.onDestroy(); for (UnityActivityListener l : listeners) l.onDestroy(); }
    @Override protected void onNewIntent(Intent intent) { super.onNewIntent(intent); for (UnityActivityListener l : listeners) l.onNewIntent(intent); }
    
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d("Unity", "Plugin : onRequestPermissionsResult()");
        switch (requestCode) {
            case 0: {
                // Only the first permission's result is checked. An empty result array, as from an
                // interrupted request, falls into the denial branch.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d("Unity", "Plugin : Allow Permission");
                    UnityPlayer.UnitySendMessage("MacaronPermission", "AllowPermission", "");
                } else {
                    Log.d("Unity", "Plugin : Deny Permission");
                    // No rationale after a denial means "don't ask again"; a plain denial, or an
                    // interrupted request with no permission in it, sends Unity nothing.
                    boolean alwaysDenied = permissions.length > 0 && !shouldShowRequestPermissionRationale(permissions[0]);
                    if(alwaysDenied)
                    	UnityPlayer.UnitySendMessage("MacaronPermission", "DenyPermission", "");
                }
                break;
            }
        }
    }
    
    /**
     * Opens the system details page for the given package. The result arrives in onActivityResult
     * under REQ_CODE_REQUEST_SETTING, because the page is launched through
     * UnityPlayer.currentActivity.
     */
    public void ShowDetailSettings(String packageName) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(Uri.parse("package:"+packageName));
        UnityPlayer.currentActivity.startActivityForResult(intent, REQ_CODE_REQUEST_SETTING);
    }
    
    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            // resultCode and data are ignored here. Unity is only told that the user returned, and
            // neither the base class nor any listener sees this request.
            case REQ_CODE_REQUEST_SETTING:
                Log.d("Unity", "Plugin : Finish Detail Settings");
                UnityPlayer.UnitySendMessage("MacaronPermission", "DetailSettingCallback", "");
                break;
            default :
                super.onActivityResult(requestCode, resultCode, data);
                for (UnityActivityListener l : listeners) l.onActivityResult(requestCode, resultCode, data);
        }
    }
}
