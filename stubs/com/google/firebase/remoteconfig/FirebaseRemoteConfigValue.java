/*
 * Stand-in for a Firebase Remote Config value (an AAR). It wraps one active value as a string, or
 * none when the key has no active value.
 */
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigValue {
    private final String value;

    FirebaseRemoteConfigValue(String value) {
        this.value = value;
    }

    /** 0.0 when there is no value; a value that is not a number throws IllegalArgumentException. */
    public double asDouble() {
        if (value == null) return 0.0;
        try {
            return Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("[Value: " + value + "] cannot be converted to a double.", e);
        }
    }
}
