package com.caltavia.ttplugins.privacysettings;

import android.content.Intent;
import android.net.ConnectivityManager;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.common.TTPLocalStorage;
import com.caltavia.ttplugins.core.enums.ConsentType;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.Closeable;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import localbackend.LocalBackend;

import static com.caltavia.ttplugins.Harness.*;
import static com.caltavia.ttplugins.privacysettings.PrivacyTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The privacy server down: the start goes on, the TTID is asked again, failed sends are kept for retry. */
@RunWith(RobolectricTestRunner.class)
public class ServerDownTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private LocalBackend backend;
    private Closeable down;

    @After
    public void tearDown() throws Exception {
        // The down server is closed before the backend is stopped.
        if (down != null) {
            down.close();
        }
        if (backend != null) {
            backend.stop();
        }
    }

    @Test
    public void ttidIsAskedAgainWhenTheServerComesBack() throws Exception {
        down = backendDown();
        // The device is online (the worker's network constraint holds); only the server is down.
        onlineWithLocalHostsOnly();
        TTPPrivacySettings privacy = privacy(startAsUnity());
        List<String> ttids = new CopyOnWriteArrayList<>();
        privacy.registerToTTID(ttids::add);

        // Unity still hears the consent mode (GDPR until the server says otherwise) and is asked for consent.
        assertTrue(waitFor(10, () -> unityMessage("OnRemoteConsentModeReady") != null));
        // With no answer from the server, GDPR is assumed, so a form of any kind is asked for.
        assertEquals("{\"consentFormType\":\"ANY\"}", unityMessage("OnRemoteConsentModeReady"));
        assertTrue(waitFor(10, () -> privacy.getConsent() == ConsentType.NPA));
        // No TTID while the server is down.
        assertNull(privacy.getTTID());
        // The worker keeps asking, even after the app is gone: its first run found the server down.
        WorkManager workManager = WorkManager.getInstance(RuntimeEnvironment.getApplication());
        // One unique work: the user id worker, enqueued by the start.
        assertEquals(1, workManager.getWorkInfosForUniqueWork("TTPUserIdWorker").get().size());
        // ENQUEUED with at least one attempt means the worker has already run once against the
        // down server and was put back.
        waitForWork(() -> workManager.getWorkInfosForUniqueWork("TTPUserIdWorker").get().get(0), WorkInfo.State.ENQUEUED);

        // The down server is closed first, then the backend is started on the same folder.
        down.close();
        down = null;
        backend = backend(folder.getRoot(), "{\"jurisdiction\":\"GDPR\"}");
        // The connectivity broadcast makes the worker's network constraint be checked again, so it
        // runs now.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(waitFor(10, () -> ttids.size() == 1));
        assertEquals(ttids.get(0), privacy.getTTID());
    }

    /** Waits until the work is in that state (an enqueued one after a run); its info then. */
    private static WorkInfo waitForWork(Callable<WorkInfo> work, WorkInfo.State state) throws Exception {
        // A one-slot array, so the lambda can hand back the last info it read.
        WorkInfo[] info = new WorkInfo[1];
        assertTrue(waitFor(10, () -> {
            try {
                info[0] = work.call();
            } catch (Exception e) {
                // work.call() throws checked exceptions, which the wait's lambda cannot.
                throw new IllegalStateException(e);
            }
            // A newly enqueued work is also ENQUEUED, so an ENQUEUED state counts only after a run
            // attempt.
            return info[0].getState() == state && (state != WorkInfo.State.ENQUEUED || info[0].getRunAttemptCount() > 0);
        }));
        return info[0];
    }

    @Test
    public void failedSendsAreFlaggedForTheNextSession() throws Exception {
        backend = backend(folder.getRoot(), "{\"jurisdiction\":\"CCPA\"}");
        TTPServiceManager manager = startAsUnity();
        TTPPrivacySettings privacy = privacy(manager);
        assertTrue(waitFor(10, () -> privacy.isCcpaJurisdiction() && privacy.getAdvertisingId() != null));
        // The backend is taken down only after the start has finished its calls, so only the sends
        // below fail.
        backend.stop();
        backend = null;
        down = backendDown();
        TTPLocalStorage storage = new TTPLocalStorage(manager.getActivity());

        privacy.setConsent(ConsentType.NPA);
        // The default false makes the wait pass only once the failure is flagged.
        assertTrue(waitFor(10, () -> storage.getBoolean("failedServerDataCcpa", false)));
        // gad_rdp is written locally even though the send failed.
        assertEquals(1, storage.getInt("gad_rdp", -1));

        privacy.forgetUser();
        assertTrue(waitFor(10, () -> storage.getBoolean("failedServerForgetRequestSend", false)));
        // A forget that failed to send keeps the current TTID.
        String forgotten = privacy.getTTID();
        assertFalse(forgotten == null);

        // The next start, with the server back, sends the forget again; the device then gets a new TTID.
        down.close();
        down = null;
        backend = backend(folder.getRoot(), "{\"jurisdiction\":\"CCPA\"}");
        TTPPrivacySettings again = privacy(startAsUnity());
        // The default true makes the wait pass only once the retried forget succeeds, and the new
        // TTID differs from the forgotten one.
        assertTrue(waitFor(10, () -> !storage.getBoolean("failedServerForgetRequestSend", true)
                && again.getTTID() != null && !again.getTTID().equals(forgotten)));
        // The retried forget names the TTID from before the restart.
        assertEquals(forgotten, kept(backend).getJSONArray("forgotten").getJSONObject(0).getString("userId"));
    }
}
