/*
 * Stand-in for Firebase Remote Config's ConfigUpdate (an AAR): the keys whose server values changed.
 */
package com.google.firebase.remoteconfig;

import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

public class ConfigUpdate {
    private final Set<String> updatedKeys;

    ConfigUpdate(Set<String> updatedKeys) {
        this.updatedKeys = Collections.unmodifiableSet(new TreeSet<>(updatedKeys));
    }

    /** The changed keys, in sorted order. */
    public Set<String> getUpdatedKeys() {
        return updatedKeys;
    }
}
