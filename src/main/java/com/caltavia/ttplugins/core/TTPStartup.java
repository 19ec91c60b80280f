/*
 * Keeps a set of pending prerequisites and tells every registered listener onReady once that set
 * is empty and serviceManagerInitiated has been called, whichever of the two happens last. Each
 * Prerequisite adds itself to the pending set when constructed and removes itself through
 * prerequisiteFulfilled. resetPSDKReady clears the ready flag, sends onNotReady to listeners and
 * refills the pending set with the recurring prerequisites only, so the same readiness cycle can
 * run again.
 */
package com.caltavia.ttplugins.core;

import android.util.Log;

import java.util.HashSet;
import java.util.Set;

/*
Tracks startup prerequisites and notifies listeners once all of them are fulfilled
 */

public class TTPStartup {

    public interface StartupListener {
        void onReady();
        void onNotReady();
    }

    private boolean mIsServiceInitializationComplete = false;
    private boolean mIsTTPluginsReady = false;
    /* use list of prerequisites for reg/unreg to ensure ready will happen after all of them send set-status */
    private Set<Prerequisite> mPrerequisitesForReady = new HashSet<Prerequisite>();
    /**
     * Prerequisites listed here are put back into the pending set on each reset, so they must be
     * fulfilled again after every reset; createStartupPrerequisite never adds to this set.
     */
    private Set<Prerequisite> mRecurringPrerequisitesForReady = new HashSet<Prerequisite>();

    private Set<StartupListener> mStartupListeners = new HashSet<StartupListener>();

    private void resetPSDKReady() {

        if (!mPrerequisitesForReady.isEmpty()) {
            Prerequisite pre = mPrerequisitesForReady.iterator().next();
            Log.v("TTPStartup", "some service registered as a prerequisite and did not send fulfilled. first service: " + pre.getClass().getSimpleName());

        }

        mIsTTPluginsReady = false;
        for(StartupListener sl : mStartupListeners) {
            sl.onNotReady();
        }

        // Clearing before re-adding drops the non-recurring prerequisites for good; only the
        // recurring ones are awaited after a reset.
        mPrerequisitesForReady.clear();
        mPrerequisitesForReady.addAll(mRecurringPrerequisitesForReady);
    }

    public Prerequisite createStartupPrerequisite() {
        return new Prerequisite(this);
    }

    /**
     * Inner class bound to the given startup; it is pending from construction, so a prerequisite
     * created after ready must be fulfilled before onReady can fire again.
     */
    public class Prerequisite {
        TTPStartup mStartUp;

        public Prerequisite(TTPStartup startup) {
            mStartUp = startup;
            startup.register(this, false);
        }

        public void prerequisiteFulfilled() {
            mStartUp.onStartupPrerequisiteFulfilled(this);
        }
    }

    public boolean isReady() {
        return mIsTTPluginsReady;
    }

    public void onStartupPrerequisiteFulfilled(Prerequisite prerequisite) {
        // The contains check makes a second or unknown fulfillment a no-op, so it can neither fire
        // listeners again nor fail.
        if (mPrerequisitesForReady.contains(prerequisite)) {
            mPrerequisitesForReady.remove(prerequisite);
            // If serviceManagerInitiated has not run yet, the last fulfillment does not trigger
            // ready here; serviceManagerInitiated checks again later.
            if (mPrerequisitesForReady.isEmpty() &&
                mIsServiceInitializationComplete) {
                mIsTTPluginsReady = true;
                for(StartupListener sl : mStartupListeners) {
                    sl.onReady();

                }

            }
        }
    }

    /**
     * Backed by HashSets, so registering the same prerequisite twice keeps one entry, and a single
     * fulfillment clears it.
     */
    public void register(Prerequisite prerequisite, boolean isRecurring){
        mPrerequisitesForReady.add(prerequisite);
        if (isRecurring) {
            mRecurringPrerequisitesForReady.add(prerequisite);
        }
    }

    public void registerListener(StartupListener startupListener) {
        mStartupListeners.add(startupListener);
    }

    /**
     * Sets the flag and fires onReady if every prerequisite is already
     * fulfilled.
     */
    public void serviceManagerInitiated() {
        mIsServiceInitializationComplete = true;
        // The ready-flag check keeps repeated calls from sending onReady again once readiness was
        // reached.
        if (mPrerequisitesForReady.isEmpty() && !mIsTTPluginsReady) {
            mIsTTPluginsReady = true;
            for(StartupListener sl : mStartupListeners) {
                sl.onReady();
            }
        }
    }

}
