/*
 * Stand-in for Google Play services' GoogleApiAvailabilityLight (play-services-basement, an AAR
 * that Maven can't put on a class path, and it asks the Play services app, which isn't here).
 * Play services count as present when the package com.google.android.gms is installed on the
 * (Robolectric) device: the answer is 0 (SUCCESS) then, else 1 (SERVICE_MISSING).
 */
package com.google.android.gms.common;

import android.content.Context;
import android.content.pm.PackageManager;

public class GoogleApiAvailabilityLight {
    private static final String GMS_PACKAGE = "com.google.android.gms";
    private static final int SUCCESS = 0;
    private static final int SERVICE_MISSING = 1;

    private static final GoogleApiAvailabilityLight INSTANCE = new GoogleApiAvailabilityLight();

    public static GoogleApiAvailabilityLight getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        try {
            context.getPackageManager().getPackageInfo(GMS_PACKAGE, 0);
            return SUCCESS;
        } catch (PackageManager.NameNotFoundException e) {
            return SERVICE_MISSING;
        }
    }
}
