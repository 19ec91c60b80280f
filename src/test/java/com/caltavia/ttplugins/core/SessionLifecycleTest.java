/*
 * Tests the session manager's gap rules and the forwarding of the host activity's lifecycle to
 * Unity. One test drives the real activity and moves mTimeOfPause back to fake a long stay in the
 * background. Another builds its own session manager on a controllable clock and walks through
 * each gap rule. Lifecycle forwarding is checked through the PsdkEventSystem messages captured on
 * UnityPlayer, and back press through what registered listeners return.
 */
package com.caltavia.ttplugins.core;

import com.caltavia.ttplugins.core.common.TTPLocalStorage;
import com.caltavia.ttplugins.core.interfaces.delegates.AppLifeCycleOptionalListener;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.caltavia.ttplugins.Harness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SessionLifecycleTest {

    /** Job 2: a resume after a pause of sessionTime (300 s) or more starts a new session. */
    @Test
    public void resumeAfterLongPauseStartsNewSession() throws Exception {
        TTPServiceManager serviceManager = startAsUnity();
        TTPSessionMgr sessionMgr = serviceManager.getSessionMgr();
        TTPLocalStorage storage = (TTPLocalStorage) serviceManager.getService(TTPLocalStorage.class);
        // The first start already counts as a new session, numbered 1.
        assertEquals("", unityMessage("OnNewTTPSession"));
        assertEquals(1, sessionMgr.getSessionNumber());
        String firstSessionId = sessionMgr.getSessionId();

        UnityPlayer.messages.clear();
        activity.pause();
        activity.resume();
        // An immediate pause and resume is under sessionTime, so only the resume is forwarded.
        assertFalse(unityGot("OnNewTTPSession"));
        assertEquals(List.of("PsdkEventSystem.OnNativeAndroidResume()"), sentSince(0, "PsdkEventSystem."));

        activity.pause();
        // mTimeOfPause is counted in seconds here, so subtracting 400 stands for 400 s in the
        // background.
        sessionMgr.mTimeOfPause -= 400; // the game stayed 400 s in the background
        activity.resume();
        assertEquals("", unityMessage("OnNewTTPSession"));
        assertEquals(2, sessionMgr.getSessionNumber());
        // The new session number is also stored under sessionNumber.
        assertEquals(2, storage.getLong("sessionNumber", 0));
        assertFalse(firstSessionId.equals(sessionMgr.getSessionId()));
    }

    /** The gap rules: < sessionTime resumes, >= sessionTime is a new session, >= restartTime a restart. */
    @Test
    public void sessionGapRules() throws Exception {
        TTPLocalStorage storage = (TTPLocalStorage) startAsUnity().getService(TTPLocalStorage.class);
        // The clock is a one-element array so the anonymous subclass can read it while the test
        // advances it.
        final long[] clock = {1_000_000};
        TTPSessionMgr sessions = new TTPSessionMgr(new JSONObject("{\"sessionTime\":300,\"restartTime\":3600}"), storage) {
            @Override
            protected long getCurrentTime() {
                return clock[0];
            }
        };
        // Storage may already hold a count from startAsUnity, so the expected numbers are taken
        // relative to it.
        long stored = storage.getLong("sessionNumber", 0);
        // The first resume is the app start, and a second one without a pause changes nothing.
        assertEquals(TTPSessionMgr.SessionState.APP_START, sessions.onResume());
        assertEquals(TTPSessionMgr.SessionState.NONE, sessions.onResume());
        sessions.onPaused();
        clock[0] += 299;
        // 299 s is one second under sessionTime, so it counts as a resume.
        assertEquals(TTPSessionMgr.SessionState.RESUME, sessions.onResume());
        sessions.onPaused();
        clock[0] += 300;
        // Exactly 300 s already starts a new session, so the bound is inclusive.
        assertEquals(TTPSessionMgr.SessionState.NEW_SESSION, sessions.onResume());
        sessions.onPaused();
        clock[0] += 3600;
        // 3600 s reaches restartTime, which takes precedence over the session rule; the app start,
        // new session and restart each add one, hence stored + 3.
        assertEquals(TTPSessionMgr.SessionState.APP_RESTART, sessions.onResume());
        assertEquals(stored + 3, sessions.getSessionNumber());
        // the number is kept in local storage for the next start
        assertEquals(stored + 3, new TTPSessionMgr(new JSONObject(), storage).getSessionNumber());
    }

    /** Job 13: the host activity's lifecycle reaches PsdkEventSystem; back press asks the listeners. */
    @Test
    public void lifecycleIsForwardedToUnity() throws Exception {
        TTPServiceManager serviceManager = startAsUnity();
        // Clearing first leaves only this test's lifecycle calls; a pause sends no message, as the
        // expected list shows.
        UnityPlayer.messages.clear();
        activity.pause().stop();
        activity.restart().resume();
        // With no listener registered, back press is not handled.
        assertFalse(serviceManager.onBackPressed());
        serviceManager.getAppLifeCycleMgr().register(new AppLifeCycleOptionalListener() {
            @Override
            public boolean onBackPressed() {
                return true;
            }
        });
        assertTrue(serviceManager.onBackPressed());
        // Expected order: the first stop, then start and resume from restart().resume(), then the
        // final stop and destroy.
        activity.pause().stop().destroy();
        assertEquals("[PsdkEventSystem.OnNativeAndroidStop(), PsdkEventSystem.OnNativeAndroidStart(), "
                + "PsdkEventSystem.OnNativeAndroidResume(), PsdkEventSystem.OnNativeAndroidStop(), "
                + "PsdkEventSystem.OnNativeAndroidDestroy()]",
                sentSince(0, "PsdkEventSystem.").toString());
    }
}
