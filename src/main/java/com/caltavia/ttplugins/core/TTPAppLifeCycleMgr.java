package com.caltavia.ttplugins.core;

import android.content.Intent;
import android.os.Bundle;

import com.caltavia.ttplugins.core.common.TTPBreadCrumbs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Manages Activity flow. Activity lifecycle callbacks received here drive a
 * registered list of listeners.
 */

public class TTPAppLifeCycleMgr {
    /**
     * Dispatch methods hold the list's own lock while iterating, as a synchronized list requires;
     * register and unregister take that same lock through the list.
     */
    final List<Listener> mListeners =
            Collections.synchronizedList(new ArrayList<Listener>());

    /**
     * Tracks if we ever brought the app to background.  If it's 0, then we haven't yet brought to background.
     * If it's 1 or more then we have (that is, it increases with every timed we've been in the background).
     */
    private int timesInBackground = 0;

    // An listener for ad show lifecycle events on external activity
    AdShowListener mAdShowListener;


    TTPSessionMgr mSessionMgr;

    /**
     * Starts as PAUSED, so the state is RUNNING only after the first onResume.
     */
    ActivityState mState = ActivityState.PAUSED;

    public enum ActivityState {
        /**
         * Currently focus in the Activity
         */
        RUNNING,
        /**
         * Paused, currently not the focus of the Activity
         */
        PAUSED
    }

    public TTPAppLifeCycleMgr(TTPSessionMgr sessionManager) {
        mSessionMgr = sessionManager;
    }

    public long getSessionNumber() {
        return mSessionMgr.getSessionNumber();
    }

    public ActivityState getState() {
        return mState;
    }

    /*
     * Is an Ad Show Listener Registered?
     */
    public boolean isAdShowListenerRegistered() { return mAdShowListener != null; }

    /**
     * Iterates a copy, so a listener may register or unregister during the callback without a
     * ConcurrentModificationException; the other dispatch methods iterate the live list.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        TTPBreadCrumbs.writeBreadCrumb("Lifecycle: onActivityResult");
        synchronized (mListeners) {
            for (Listener listener : new ArrayList<>(mListeners)) {
                listener.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Every listener is asked even after one returns true; the result is true if any listener
     * handled it.
     */
    public boolean onBackPressed() {
        TTPBreadCrumbs.writeBreadCrumb("Lifecycle: onBackPressed");
        boolean handled = false;
        synchronized (mListeners) {
            // A listener that changes the list from inside this loop would throw
            // ConcurrentModificationException.
            for (Listener listener : mListeners) {
                boolean listenerHandled = listener.onBackPressed();
                if (listenerHandled) {
                    handled = true;
                }
            }
        }
        return handled;
    }

    public void onDestroy() {
        TTPBreadCrumbs.writeBreadCrumb("Lifecycle: onDestroy");
        synchronized (mListeners) {
            for (Listener listener : mListeners) {
                listener.onDestroy();
            }
        }
    }

    public void onPaused() {
        TTPBreadCrumbs.writeBreadCrumb("Lifecycle: onPause");
        // The crash key is set before listeners run, so a crash during pause is already reported
        // as background.
        TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.IN_FOREGROUND, "false");

        mState = ActivityState.PAUSED;

        mSessionMgr.onPaused();
        synchronized (mListeners) {
            for (Listener listener : mListeners) {
                listener.onPaused();
            }
        }
    }

    /*
     * onPaused lifecycle callback for external activities ("extActivity")
     */
    public void onPaused(String extActivity) {
        // With no ad show listener the call does nothing.
        if (mAdShowListener != null) {
            mAdShowListener.onPaused(extActivity);
        }
    }

    public void onResume() {
        TTPBreadCrumbs.writeBreadCrumb("Lifecycle: onResume");
        TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.IN_FOREGROUND, "true");
        // Post-increment records the value before this resume, so the first resume records 0, the
        // second 1, and so on.
        TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.TIMES_IN_BG, timesInBackground++);
        mState = ActivityState.RUNNING;
        // The session state from the session manager is computed once and passed to every
        // listener.
        TTPSessionMgr.SessionState sessionState = mSessionMgr.onResume();
        synchronized (mListeners) {
            for (Listener listener : mListeners) {
                listener.onResume(sessionState);
            }
        }
    }

    /*
     * onResume lifecycle callback for external activities ("extActivity")
     */
    public void onResume(String extActivity) {
        if (mAdShowListener != null) {
            mAdShowListener.onResume(extActivity);
        }
    }

    public void onStart(Bundle bundle) {
        TTPBreadCrumbs.writeBreadCrumb("Lifecycle: onStart");
        synchronized (mListeners) {
            for (Listener listener : mListeners) {
                listener.onStart(bundle);
            }
        }
    }

    public void onStop() {
        TTPBreadCrumbs.writeBreadCrumb("Lifecycle: onStop");
        synchronized (mListeners) {
            for (Listener listener : mListeners) {
                listener.onStop();
            }
        }
    }

    /**
     * Duplicate registration is ignored, judged by equals, so each listener is called once per
     * event.
     */
    public void register(Listener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    /**
     * Only one ad show listener is kept; a new registration replaces the old one.
     */
    public void registerAdShowListener(AdShowListener listener) {
        mAdShowListener = listener;
    }

    public void unregister(Listener listener) {
        mListeners.remove(listener);
    }

    public void unregisterAdShowListener() {
        mAdShowListener = null;
    }

    /**
     * Drives Activity class's lifecycle callbacks
     */
    public interface Listener {
        boolean onActivityResult(int requestCode, int resultCode, Intent data);

        boolean onBackPressed();

        void onDestroy();

        void onPaused();

        void onResume(TTPSessionMgr.SessionState sessionState);

        void onStart(Bundle bundle);

        void onStop();
    }

    /**
     * A listener for ad show lifecycle events on external activities (on entering and exiting an external ad).
     */
    public interface AdShowListener {
        void onPaused(String extActivityName);

        void onResume(String extActivityName);
    }
}
