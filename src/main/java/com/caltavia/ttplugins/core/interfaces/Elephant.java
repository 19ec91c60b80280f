/*
 * Answers whether a URL is a local app and notifies listeners when installed apps change.
 */
package com.caltavia.ttplugins.core.interfaces;

public interface Elephant {
    interface Listener {
        void onInstalledAppsUpdated();
    }

    void addListener(Listener listener);
    boolean isLocalApp(String urlFromSelection);
}
