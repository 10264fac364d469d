/*
 * Asks the Google Play Age Signals service for the current user's age signal and reports the
 * outcome through a two-method callback. requestAgeSignal builds a manager from the given
 * Activity, starts an asynchronous check with a default request, and attaches success and failure
 * listeners to the returned task. A non-null result hands its userStatus integer to onResult. The
 * failure listener, a null result and a synchronous exception each end in onError instead.
 */
package com.ixlerel.agesignals;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.agesignals.AgeSignalsManager;
import com.google.android.play.agesignals.AgeSignalsManagerFactory;
import com.google.android.play.agesignals.AgeSignalsRequest;
import com.google.android.play.agesignals.AgeSignalsResult;

public class AgeRangeBridge {

    /**
     * onResult receives the raw userStatus value unchanged, and onError receives a text
     * description of what went wrong.
     */
    public interface AgeSignalCallback {
        void onResult(int userStatus);
        void onError(String message);
    }

    public static void requestAgeSignal(Activity activity, final AgeSignalCallback callback) {
        try {
            AgeSignalsManager manager = AgeSignalsManagerFactory.create(activity);
        
            Task<AgeSignalsResult> task =
            manager.checkAgeSignals(AgeSignalsRequest.builder().build());
            task.addOnSuccessListener(new OnSuccessListener<AgeSignalsResult>() {
                @Override
                public void onSuccess(AgeSignalsResult result) {
                    // A null result is not treated as a status and is reported as an error.
                    if (result != null) {
                        int userStatus = result.userStatus();
                        Integer ageLower = result.ageLower();
                        result.ageUpper();
                        
                        Log.d("AgeRangeBridge", "UserStatus: " + userStatus + ", AgeLower: " + ageLower);
        
                        callback.onResult(userStatus);
                    } else {
                        callback.onError("AgeSignalsResult is null");
                    }
                }
            });
        
            task.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    Log.e("AgeRangeBridge", "Failed to check age signals: " + e.getMessage());
                    // toString includes the exception class name, so the message is never null
                    // here, unlike the getMessage text passed in the catch block below.
                    callback.onError(e.toString());
                }
            });
        } catch (Exception e) {
            Log.e("AgeRangeBridge", "Native Error: " + e.getMessage());
            callback.onError(e.getMessage());
        }
    }
}
