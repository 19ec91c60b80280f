/*
 * Checks the installed-app list: setUp gives this install the client id client-1, which the
 * backend's privacy data maps to ttid-1, and the service fetches only ttid-1's packages. The test
 * then checks that listeners are told exactly once, that a later fetch is merged into what was
 * kept, and that the service answers from the kept list once the server is down.
 */
package com.caltavia.ttplugins.elephant;

import android.content.Context;

import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.enums.TTPConstants;
import com.caltavia.ttplugins.core.interfaces.Elephant;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicInteger;

import localbackend.LocalBackend;

import static com.caltavia.ttplugins.Harness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ElephantTest {
    private static final String PKG = "com.calnorex.bombevolution";
    @Rule
    public TemporaryFolder data = new TemporaryFolder();
    private LocalBackend backend;

    /**
     * The client id is written and committed before the start, so the start already finds it in
     * local storage.
     */
    @Before
    public void setUp() throws Exception {
        // this install's client id, which the privacy backend knows as user "ttid-1"
        RuntimeEnvironment.getApplication().getSharedPreferences("TTPluginsLocalStorage", Context.MODE_PRIVATE)
                .edit().putString(TTPConstants.TTP_CLIENT_ID, "client-1").commit();
        backend = startBackend(data.getRoot());
        backend.saveData("privacyUsers", new JSONObject("{\"users\": {\"client-1\": \"ttid-1\"}}"));
        // The ttid-2 entry must not reach this install's answers; com.other.game is checked below.
        backend.saveData("elephant", new JSONObject("{\"ttid-1\": [\"com.friend.game\"], \"ttid-2\": [\"com.other.game\"]}"));
    }

    @After
    public void tearDown() {
        if (backend != null) backend.stop();
    }

    static Elephant elephant(TTPServiceManager manager) throws Exception {
        return (Elephant) manager.getService(Elephant.class);
    }

    @Test
    public void installedAppsFetchedForTheTtidAndKeptWhenServerIsDown() throws Exception {
        Elephant elephant = elephant(startAsUnity());
        AtomicInteger told = new AtomicInteger();
        elephant.addListener(told::incrementAndGet);
        assertTrue(waitFor(5, () -> elephant.isLocalApp("com.friend.game")));
        // The app's own package counts as local, though it is not in the fetched list.
        assertTrue(elephant.isLocalApp(PKG));
        assertFalse(elephant.isLocalApp("com.other.game"));
        waitFor(5, () -> told.get() > 0);
        // This gives any extra notice time to arrive, so the count of exactly one also rules out
        // repeats.
        Thread.sleep(300);
        assertEquals(1, told.get());

        // the next session fetches again; what was fetched before stays
        backend.saveData("elephant", new JSONObject("{\"ttid-1\": [\"com.second.game\"]}"));
        // A fresh start fetches the new one-package list, and com.friend.game from the first fetch
        // must still answer true, so fetches add to the kept list.
        Elephant next = elephant(startAsUnity());
        assertTrue(waitFor(5, () -> next.isLocalApp("com.second.game")));
        assertTrue(next.isLocalApp("com.friend.game"));

        // server down: the next run answers from the kept list
        backend.stop();
        backend = null;
        Elephant offline = elephant(startAsUnity());
        // There is no wait here: with the server stopped, the new instance must answer at once
        // from what earlier runs kept.
        assertTrue(offline.isLocalApp("com.friend.game"));
        assertFalse(offline.isLocalApp("com.unknown.game"));
    }
}
