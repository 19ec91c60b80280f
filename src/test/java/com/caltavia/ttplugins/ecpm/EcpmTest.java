/*
 * Checks that eCPM values per ad format come from the backend's ecpm data, keyed by the app's
 * package, and that a later start with the server stopped still returns the values kept from the
 * last fetch; each test gets its own backend on a temporary folder.
 */
package com.caltavia.ttplugins.ecpm;

import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.enums.TTPMonetizationType;
import com.caltavia.ttplugins.core.interfaces.ECPMService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import localbackend.LocalBackend;

import static com.caltavia.ttplugins.Harness.*;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class EcpmTest {
    @Rule
    public TemporaryFolder data = new TemporaryFolder();
    private LocalBackend backend;

    @After
    public void tearDown() {
        // The backend is null when a test has already stopped it, so it is not stopped twice.
        if (backend != null) backend.stop();
    }

    static ECPMService ecpm(TTPServiceManager manager) throws Exception {
        return (ECPMService) manager.getService(ECPMService.class);
    }

    @Test
    public void valuesFetchedOnResumeAndStoredValuesUsedWhenServerIsDown() throws Exception {
        backend = startBackend(data.getRoot());
        backend.saveData("ecpm", new JSONObject("{\"com.calnorex.bombevolution\": {\"bannersEcpmValue\": 0.5,"
                + " \"interstitialEcpmValue\": 7.25, \"rewardedAdsEcpmValue\": 12.5, \"openAdsEcpmValue\": 3}}"));
        ECPMService service = ecpm(startAsUnity());
        // A nonzero open-ads value is taken as the sign that the fetch has landed; the wait's
        // result is not checked, so a missed fetch shows up as a failed assert below.
        waitFor(5, () -> service.getECPM(TTPMonetizationType.TTP_OPEN_ADS) != 0);
        assertEquals(7.25, service.getECPM(TTPMonetizationType.TTP_INTERSTITIAL), 1e-6);
        assertEquals(12.5, service.getECPM(TTPMonetizationType.TTP_RV), 1e-6);
        assertEquals(0.5, service.getECPM(TTPMonetizationType.TTP_BANNERS), 1e-6);
        // openAdsEcpmValue is stored as the integer 3 and still reads back as 3.0.
        assertEquals(3, service.getECPM(TTPMonetizationType.TTP_OPEN_ADS), 1e-6);

        // server down: a new start falls back to the values kept from the last fetch
        backend.stop();
        backend = null;
        ECPMService restarted = ecpm(startAsUnity());
        waitFor(5, () -> restarted.getECPM(TTPMonetizationType.TTP_RV) != 0);
        assertEquals(7.25, restarted.getECPM(TTPMonetizationType.TTP_INTERSTITIAL), 1e-6);
        assertEquals(12.5, restarted.getECPM(TTPMonetizationType.TTP_RV), 1e-6);
    }
}
