package com.caltavia.ttplugins.core;

import com.unity3d.player.UnityPlayer;

/** What the core tests share: the running manager, what Unity was sent. */
final class CoreTestSupport {
    private CoreTestSupport() {
    }

    static TTPServiceManager serviceManager() {
        return TTPCommunicationInterface.getInstance().getServiceManager();
    }

    static boolean sent(String message) {
        return UnityPlayer.messages.contains(message);
    }
}
