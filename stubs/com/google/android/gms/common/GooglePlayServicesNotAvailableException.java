/*
 * Stand-in for Google Play services' GooglePlayServicesNotAvailableException (play-services-
 * basement, an AAR). The stand-ins throw it when com.google.android.gms is not installed on the
 * device; the error code is the availability answer (1, SERVICE_MISSING).
 */
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {
    public GooglePlayServicesNotAvailableException(int errorCode) {
        super("Google Play services is not available (error " + errorCode + ")");
    }
}
