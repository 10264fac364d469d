/*
 * Stand-in for Google Play services' GooglePlayServicesRepairableException (play-services-
 * basement, an AAR). The project only catches it. Here Play services are either installed or
 * missing, never in a state the user could repair, so no stand-in throws it.
 */
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}
