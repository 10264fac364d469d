/*
 * Stand-in for Play Age Signals' AgeSignalsManagerFactory (an AAR; the real signals come from the
 * Play Store app and Google's servers, which aren't here). Its manager works only when
 * com.android.vending is installed on the (Robolectric) device, else the Task fails with an
 * exception saying so. The signals themselves are host-side data (setHostResult): the Task gives a
 * result with the user status and age range put in, or null while no user status is set (the
 * Play Store then has no signal for the user).
 */
package com.google.android.play.agesignals;

import android.content.Context;
import android.content.pm.PackageManager;

import com.google.android.gms.tasks.Task;

public class AgeSignalsManagerFactory {
    private static final String PLAY_STORE = "com.android.vending";

    private static volatile AgeSignalsResult hostResult;

    /**
     * Host side: the signals the Play Store reports from now on. A null userStatus means no signal
     * for the user, and checkAgeSignals then gives a null result.
     */
    public static void setHostResult(Integer userStatus, Integer ageLower, Integer ageUpper) {
        hostResult = userStatus == null ? null : new AgeSignalsResult(userStatus, ageLower, ageUpper);
    }

    public static AgeSignalsManager create(Context context) {
        final Context app = context.getApplicationContext();
        return request -> {
            try {
                app.getPackageManager().getPackageInfo(PLAY_STORE, 0);
            } catch (PackageManager.NameNotFoundException e) {
                return Task.forException(new IllegalStateException("Age signals need the Play Store ("
                        + PLAY_STORE + "), which is not installed on this device"));
            }
            return Task.forResult(hostResult);
        };
    }
}
