/*
 * Stand-in for Play Age Signals' AgeSignalsResult (an AAR that talks to the Play Store app). It
 * holds the user status and age range that the host side put in through
 * AgeSignalsManagerFactory.setHostResult.
 */
package com.google.android.play.agesignals;

public class AgeSignalsResult {
    private final Integer userStatus;
    private final Integer ageLower;
    private final Integer ageUpper;

    AgeSignalsResult(Integer userStatus, Integer ageLower, Integer ageUpper) {
        this.userStatus = userStatus;
        this.ageLower = ageLower;
        this.ageUpper = ageUpper;
    }

    public Integer userStatus() {
        return userStatus;
    }

    public Integer ageLower() {
        return ageLower;
    }

    public Integer ageUpper() {
        return ageUpper;
    }
}
