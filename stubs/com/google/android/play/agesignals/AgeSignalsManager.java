/*
 * Stand-in for Play Age Signals' AgeSignalsManager (an AAR that talks to the Play Store app). See
 * AgeSignalsManagerFactory for what it does here.
 */
package com.google.android.play.agesignals;

import com.google.android.gms.tasks.Task;

public interface AgeSignalsManager {
    Task<AgeSignalsResult> checkAgeSignals(AgeSignalsRequest request);
}
