/*
 * Stand-in for Firebase Remote Config's ConfigUpdateListener (an AAR); see FirebaseRemoteConfig
 * for when each method is called.
 */
package com.google.firebase.remoteconfig;

public interface ConfigUpdateListener {
    void onUpdate(ConfigUpdate configUpdate);

    void onError(FirebaseRemoteConfigException error);
}
