/*
 * Tracks install time and foreground play time from the app lifecycle. The constructor records the
 * install time on first run and registers with the lifecycle manager. onResume marks the start of
 * a foreground stretch, and onPaused adds that stretch to the session time and to the persisted
 * total. The getters add the stretch still running, so they are current while the game is in the
 * foreground. The lifecycle callbacks and the readers of the running stretch are synchronized on
 * the instance.
 */
package com.caltavia.ttplugins.core.common;

import com.caltavia.ttplugins.core.TTPAppLifeCycleMgr;
import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.TTPSessionMgr;
import com.caltavia.ttplugins.core.interfaces.delegates.AppLifeCycleOptionalListener;

/**
 * Keeps the install time and the time the game has been in the foreground, in total (persisted)
 * and in the current session, from the app lifecycle. Times are in milliseconds unless the name
 * says otherwise.
 */
public class TTPGameTimeManager extends AppLifeCycleOptionalListener {
    private static final String INSTALL_TIME_KEY = "ttpInstallTime";
    private static final String TOTAL_GAME_TIME_KEY = "ttpTotalGameTime";
    /**
     * 86,400,000 ms.
     */
    private static final long DAY_MILLIS = 24 * 60 * 60 * 1000L;

    private final TTPLocalStorage mLocalStorage;
    private final long mInstallTime;
    private long mSessionStart;
    private long mSessionTime;
    // When the game came to the foreground, or 0 while it is in the background.
    private long mResumeTime;

    public TTPGameTimeManager(TTPServiceManager.ServiceMap serviceMap) {
        mLocalStorage = serviceMap.getService(TTPLocalStorage.class);
        // The install time is written only when the key is absent, so it survives later launches.
        if (!mLocalStorage.hasKey(INSTALL_TIME_KEY)) {
            mLocalStorage.setLong(INSTALL_TIME_KEY, now());
        }
        mInstallTime = mLocalStorage.getLong(INSTALL_TIME_KEY, now());
        mSessionStart = now();
        // Timing depends on the lifecycle calls. Until the first onResume, no running stretch is
        // counted.
        serviceMap.getService(TTPAppLifeCycleMgr.class).register(this);
    }

    public long now() {
        return System.currentTimeMillis();
    }

    public long getInstallTime() {
        return mInstallTime;
    }

    public long millisSinceInstall() {
        return now() - mInstallTime;
    }

    public int getDaysSinceInstall() {
        // Integer division truncates, so 47 hours since install gives 1 day.
        return (int) (millisSinceInstall() / DAY_MILLIS);
    }

    private synchronized long runningTime() {
        return mResumeTime == 0 ? 0 : now() - mResumeTime;
    }

    public float getTotalGameTimeInSecs() {
        // Adds the persisted total to the stretch not yet saved. For example, 90,000 ms stored
        // plus 500 ms running gives 90.5 s.
        return (mLocalStorage.getLong(TOTAL_GAME_TIME_KEY, 0) + runningTime()) / 1000f;
    }

    public long getTotalGameTimeInMinutes() {
        // Truncates, so 90.5 s gives 1 minute.
        return (long) (getTotalGameTimeInSecs() / 60);
    }

    public synchronized long getTotalSessionTime() {
        return mSessionTime + runningTime();
    }

    public long getTotalSessionTimeInSecs() {
        return getTotalSessionTime() / 1000;
    }

    public long getTimeSinceSessionStart() {
        return now() - mSessionStart;
    }

    @Override
    public synchronized void onResume(TTPSessionMgr.SessionState sessionState) {
        // A new session resets the session start and the session time. A resume within the same
        // session keeps adding to them.
        if (TTPSessionMgr.isNewSession(sessionState)) {
            mSessionStart = now();
            mSessionTime = 0;
        }
        mResumeTime = now();
    }

    @Override
    public synchronized void onPaused() {
        // mResumeTime is reset before the next resume, so a second onPaused in a row adds 0 and
        // counts nothing twice.
        long played = runningTime();
        mResumeTime = 0;
        mSessionTime += played;
        // The persisted total is read, added to and written back on each pause, so time from the
        // current stretch is not stored until the app pauses.
        mLocalStorage.setLong(TOTAL_GAME_TIME_KEY, mLocalStorage.getLong(TOTAL_GAME_TIME_KEY, 0) + played);
    }
}
