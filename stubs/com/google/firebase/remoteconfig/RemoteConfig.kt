// Stand-in for Firebase Remote Config's Kotlin extensions (com.google.firebase:firebase-config-ktx).
package com.google.firebase.remoteconfig

operator fun FirebaseRemoteConfig.get(key: String): FirebaseRemoteConfigValue = getValue(key)
