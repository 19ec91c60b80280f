/*
 * Lets TTPElephantImpl.fetchInstalledApps run on a new thread; the task holds the instance and
 * calls it once.
 */
package com.caltavia.ttplugins.elephant;

public final class InstalledAppsTask implements Runnable {
    public final TTPElephantImpl impl;

    public InstalledAppsTask(TTPElephantImpl impl) {
        this.impl = impl;
    }

    @Override
    public final void run() {
        impl.fetchInstalledApps();
    }
}
