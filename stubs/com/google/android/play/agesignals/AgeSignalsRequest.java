/*
 * Stand-in for Play Age Signals' AgeSignalsRequest (an AAR that talks to the Play Store app). The
 * request carries nothing here.
 */
package com.google.android.play.agesignals;

public class AgeSignalsRequest {
    private AgeSignalsRequest() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private Builder() {
        }

        public AgeSignalsRequest build() {
            return new AgeSignalsRequest();
        }
    }
}
