package com.caltavia.ttplugins.core;

import com.caltavia.ttplugins.core.common.TTPBreadCrumbs;
import com.caltavia.ttplugins.core.common.TTPLocalStorage;
import com.caltavia.ttplugins.core.common.TTPUtils;

import java.util.UUID;

import org.json.JSONObject;

/*
 * This service can be used by other TTPlugins services to know about session changes (e.g. resume from background, new session)
 */
public class TTPSessionMgr {

    /**
     * Config key whose value is compared directly against the pause length in onResume, in the
     * same units that getCurrentTime returns.
     */
    protected static final String TTP_SESSION_TIME = "sessionTime";
    protected static final String TTP_RESTART_TIME = "restartTime";

    /**
     * Used when the config omits the key; a pause at least this long counts as a new session.
     */
    protected static final long DEFAULT_SESSION_TIME = 300;
    /**
     * A pause at least this long is reported as APP_RESTART instead of NEW_SESSION, so it should
     * stay above DEFAULT_SESSION_TIME.
     */
    protected static final long DEFAULT_RESTART_TIME = 3600;


    public enum SessionState {
        NONE,
        RESUME,
        NEW_SESSION,
        APP_RESTART,
        APP_START
    }

    /**
     * APP_START, APP_RESTART and NEW_SESSION all mean the session counter went up; RESUME and NONE
     * do not.
     */
    public static boolean isNewSession(SessionState sessionState) {
        return sessionState == SessionState.NEW_SESSION || sessionState == SessionState.APP_RESTART || sessionState == SessionState.APP_START;
    }

    protected String mSessionUUID = "NA";

    protected long mSessionTime;
    protected long mRestartTime;
    protected long mSessionNumber;

    TTPLocalStorage mLocalStorage;

    /**
     * This value indicates the time of the last pause.
     */
    protected long mTimeOfPause = -1;

    /**
     * This is set to true only when pause() passed all the checking and by that is concrete that the SDK have reached its pause
     * state.
     */
    protected boolean mPauseWasCalled = true;

    protected boolean mResumeWasCalled = false;

    protected long getCurrentTime() {
        return TTPUtils.now();
    }

    public String getSessionId() {
        return mSessionUUID;
    }

    public long getSessionNumber() {
        return mSessionNumber;
    }

    public boolean isFirstSession() {
        return mSessionNumber == 1;
    }

    /** no public constructor */
    TTPSessionMgr(){};

    /**
     * Session number starts from stored state and is only incremented in onResume, so the first
     * onResume makes it 1 on a fresh install.
     */
    public TTPSessionMgr(JSONObject jsonObject, TTPLocalStorage mLocalStorage) {
        mSessionUUID = UUID.randomUUID().toString();
        this.mLocalStorage = mLocalStorage;
        mSessionTime = jsonObject.optLong(TTP_SESSION_TIME, DEFAULT_SESSION_TIME);
        mRestartTime = jsonObject.optLong(TTP_RESTART_TIME, DEFAULT_RESTART_TIME);

        // One-time carry-over: if only the PSDK_SESSION_NUMBER key exists, its value seeds
        // sessionNumber and the conversion flag is set; a stored zero is not copied.
        if (!mLocalStorage.hasKey("sessionNumber") &&
                mLocalStorage.hasKey("PSDK_SESSION_NUMBER")) {
            mSessionNumber = mLocalStorage.getLong("PSDK_SESSION_NUMBER", 0);
            if(mSessionNumber != 0) {
                mLocalStorage.setLong("sessionNumber", mSessionNumber);
                mLocalStorage.setBoolean("firstRunAfterConvertFromPSDK", true);
            }
        } else {
            // take local storage value on startup
            mSessionNumber = mLocalStorage.getLong("sessionNumber", 0);
        }
    }

    void onPaused() {
        // Ignores a pause that has no matching resume, so a repeated pause cannot overwrite
        // mTimeOfPause.
        if (!mResumeWasCalled) { // sanity
            return;
        }
        mResumeWasCalled = false; // will wait for onResume to be called (between onPause and onResume. do not do anything else)

        mTimeOfPause = getCurrentTime();
        mPauseWasCalled = true;
    }

    SessionState onResume() {
        mResumeWasCalled = true; // will wait for onPause to be called (between onResume and onPause. don't call onResume again)
        // -1 means no resume has happened yet in this process, so this is the app start and the
        // session number is bumped once.
        if (mTimeOfPause == -1) {
            // there wasn't any session yet
            mTimeOfPause = getCurrentTime();
            mPauseWasCalled = false;
            mSessionNumber++;
            mLocalStorage.setLong("sessionNumber", mSessionNumber);
            // The session UUID is not regenerated here because the constructor has just created
            // one.
            TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.TTP_SESSION, mSessionNumber);
            return SessionState.APP_START;
        } else if (mPauseWasCalled) {
            mPauseWasCalled = false;
            // Example with the defaults: a gap of 400 gives NEW_SESSION, 3600 or more gives
            // APP_RESTART, and 299 gives RESUME.
            long millisecondsBetweenPause = getCurrentTime() - mTimeOfPause;
            // The restart check must come before the session check, because any gap over
            // mRestartTime also passes mSessionTime.
            if (millisecondsBetweenPause >= mRestartTime) {
                mSessionNumber++;
                mLocalStorage.setLong("sessionNumber", mSessionNumber);
                mSessionUUID = UUID.randomUUID().toString();
                return SessionState.APP_RESTART;
            } else if (millisecondsBetweenPause >= mSessionTime) {
                mSessionNumber++;
                mLocalStorage.setLong("sessionNumber", mSessionNumber);
                mSessionUUID = UUID.randomUUID().toString();
                return SessionState.NEW_SESSION;
            } else {
                return SessionState.RESUME; // no big change
            }
        } else {
            // onResume was called twice with no pause in the middle - nothing to do
            return SessionState.NONE;
        }
    }
}
