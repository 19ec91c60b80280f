/*
 * Starts the plugins as Unity would and checks what the crash tool leaves in the Crashlytics
 * instance. It first checks keys set at module load, then sends a breadcrumb, two custom keys and
 * a Unity exception with a mixed stack. It then reads back the logs, the keys and the newest
 * recorded exception.
 */
package com.caltavia.ttplugins.analytics.crashtool;

import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.interfaces.CrashTool;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.caltavia.ttplugins.Harness.startAsUnity;
import static org.junit.Assert.*;

/** Job 19: the crash tool keeps breadcrumbs, custom keys and Unity's exceptions in Crashlytics. */
@RunWith(RobolectricTestRunner.class)
public class CrashToolTest {

    @Test
    public void breadcrumbsKeysAndUnityExceptionsAreRecorded() throws Exception {
        TTPServiceManager manager = startAsUnity();
        CrashTool crashTool = manager.getCrashTool();
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        // set when the module loads
        assertEquals(TTPServiceManager.getTTPVersion(), crashlytics.customKeys.get("ttpVersion"));
        assertTrue(crashlytics.customKeys.containsKey("deviceLocale"));

        crashTool.addBreadCrumb("level 3 started");
        crashTool.setCustomKey("coins", 12);
        // The key with a null value is expected to be dropped, not stored as text.
        crashTool.setCustomKey("ignored", null);
        // The stack mixes "\r\n" and "\n" endings and ends with a line in no frame format, so the
        // three lines parse into two frames.
        crashTool.logException("NullReferenceException: player is null",
                "Game.Player.Update () (at Assets/Scripts/Player.cs:42)\r\n"
                        + "UnityEngine.Debug:Log(Object)\n"
                        + "not a frame");

        assertTrue(crashlytics.logs.contains("level 3 started"));
        assertEquals("12", crashlytics.customKeys.get("coins"));
        assertFalse(crashlytics.customKeys.containsKey("ignored"));
        Throwable recorded = crashlytics.exceptions.get(crashlytics.exceptions.size() - 1);
        assertEquals("NullReferenceException: player is null", recorded.getMessage());
        StackTraceElement[] frames = recorded.getStackTrace();
        assertEquals(2, frames.length);
        assertEquals("Game.Player", frames[0].getClassName());
        assertEquals("Update", frames[0].getMethodName());
        assertEquals("Assets/Scripts/Player.cs", frames[0].getFileName());
        // "Game.Player.Update ()" splits at its last dot into class and method, and "(at
        // Assets/Scripts/Player.cs:42)" splits into file and line.
        assertEquals(42, frames[0].getLineNumber());
        assertEquals("UnityEngine.Debug", frames[1].getClassName());
        // The "UnityEngine.Debug:Log(Object)" frame has no "(at file:line)" part, so its line
        // number is -1.
        assertEquals(-1, frames[1].getLineNumber());
    }
}
