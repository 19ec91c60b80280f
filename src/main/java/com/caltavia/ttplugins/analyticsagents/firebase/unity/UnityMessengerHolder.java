/*
 * Wraps a single Unity messenger reference in a public final field so it can be passed around.
 */
package com.caltavia.ttplugins.analyticsagents.firebase.unity;

import com.caltavia.ttplugins.core.interfaces.internal.TTPUnityMessenger;

public final class UnityMessengerHolder {
    public final TTPUnityMessenger unityMessenger;

    public UnityMessengerHolder(TTPUnityMessenger unityMessenger) {
        this.unityMessenger = unityMessenger;
    }
}
