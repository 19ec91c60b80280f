// Stand-in for Firebase Remote Config's FirebaseRemoteConfigValue (com.google.firebase:firebase-config).
package com.google.firebase.remoteconfig;

/**
 * This stub has no asByteArray, which Firebase's interface has.
 */
public interface FirebaseRemoteConfigValue {
    String asString();

    boolean asBoolean();

    long asLong();

    double asDouble();

    int getSource();
}
