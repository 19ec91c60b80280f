/*
 * Robolectric tests that start the plug-in as Unity against a local backend, whose saved answer
 * sets the jurisdiction, and that poll with waitFor until the asynchronous server answers and
 * forms have had their effect. They cover the UMP form at start, the plug-in's web form at start
 * with its server sends, the NONE jurisdiction and the UMP purpose string. A second test instance
 * with its own lifecycle is used to force the web form provider. Helpers such as backend, privacy,
 * contentChild, pageNavigates and kept come from the statically imported Harness and
 * PrivacyTestSupport.
 */
package com.caltavia.ttplugins.privacysettings;

import android.webkit.WebView;

import androidx.preference.PreferenceManager;

import com.caltavia.ttplugins.core.TTPAppLifeCycleMgr;
import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.TTPSessionMgr;
import com.caltavia.ttplugins.core.common.TTPLocalStorage;
import com.caltavia.ttplugins.core.enums.ConsentType;
import com.caltavia.ttplugins.privacysettings.audience.AudienceModeState;
import com.caltavia.ttplugins.privacysettings.consent.TTPConsent;
import com.caltavia.ttplugins.privacysettings.unity.PrivacySettingsDelegate;
import com.caltavia.ttplugins.core.interfaces.internal.TTPUnityMessenger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicInteger;

import localbackend.LocalBackend;

import static com.caltavia.ttplugins.Harness.*;
import static com.caltavia.ttplugins.privacysettings.PrivacyTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 21: consent at start (UMP or the web form), the jurisdictions and the purpose-string rules. */
@RunWith(RobolectricTestRunner.class)
public class ConsentTest {
    /**
     * A fresh folder per test keeps each backend's stored data apart.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private LocalBackend backend;

    /**
     * Stops the backend even after a failed assertion; it stays null if the test failed before
     * creating it.
     */
    @After
    public void tearDown() {
        if (backend != null) {
            backend.stop();
        }
    }

    @Test
    public void gdprUserIsAskedThroughUmpAtStart() throws Exception {
        backend = backend(folder.getRoot(), "{\"jurisdiction\":\"GDPR\"}");
        TTPPrivacySettings privacy = privacy(startAsUnity());

        assertTrue(waitFor(10, () -> unityMessage("OnRemoteConsentModeReady") != null));
        // ANY because the jurisdiction is GDPR, no consent is cached and no no-ads purchase is
        // passed.
        assertEquals("{\"consentFormType\":\"ANY\"}", unityMessage("OnRemoteConsentModeReady"));
        // The UMP form was shown and closed with no TCF purposes stored: non-personalized ads.
        assertTrue(waitFor(10, () -> privacy.getConsent() != ConsentType.UNKNOWN));
        // NPA is neither PA nor NE, so tracking is refused.
        assertEquals(ConsentType.NPA, privacy.getConsent());
        assertTrue(privacy.isGdprJurisdiction());
        assertFalse(privacy.canTrackUser());
    }

    @Test
    public void webFormAtStartSetsConsentAndTellsListenersAndServer() throws Exception {
        backend = backend(folder.getRoot(), "{\"jurisdiction\":\"GDPR\"}");
        TTPServiceManager manager = startAsUnity();
        // The first instance's start must settle before the cache is cleared, or its write would
        // bring it back.
        assertTrue(waitFor(10, () -> privacy(manager).getConsent() != ConsentType.UNKNOWN));
        // Without this key the second instance restores no consent, so the server's GDPR answer
        // needs a form.
        new TTPLocalStorage(manager.getActivity()).delete("psdkLocalConsentMode");   // a first run
        // A game whose privacySettings.json names the plug-in's own web form.
        // It starts with the app: its own lifecycle's first resume reads the advertising id.
        assertTrue(waitFor(10, () -> privacy(manager).getAdvertisingId() != null));
        // A new lifecycle manager replaces the shared one in a copied service map, so the second
        // instance gets its own resume.
        java.util.HashMap<Class<?>, Object> map = services(manager);
        TTPAppLifeCycleMgr lifecycle = new TTPAppLifeCycleMgr(new TTPSessionMgr(new JSONObject(), new TTPLocalStorage(manager.getActivity())));
        map.put(TTPAppLifeCycleMgr.class, lifecycle);
        TTPServiceManager.ServiceMap services = new TTPServiceManager.ServiceMap(map);
        JSONObject global = new JSONObject("{\"workWithHttps\":false,\"audienceModeBuildOnly\":\"non-children\"}");
        // "consentProvider":"TTP" selects the web form provider, and the local domain points the
        // requests at the test backend.
        TTPConsent consent = new TTPConsent(services, new AudienceModeState(services, global),
                new JSONObject("{\"privacyServerDomain\":\"127.0.0.1:18080\",\"consentProvider\":\"TTP\"}"), global, false,
                new PrivacySettingsDelegate(services.<TTPUnityMessenger>getService(TTPUnityMessenger.class)));
        AtomicInteger updates = new AtomicInteger();
        // Counts every onConsentUpdate call this instance makes.
        consent.registerToConsent(updates::incrementAndGet);
        lifecycle.onResume();

        // Polls until the form view is attached to the activity's content.
        assertTrue(waitFor(10, () -> contentChild(WebView.class) != null));
        WebView form = contentChild(WebView.class);
        assertTrue(org.robolectric.Shadows.shadowOf(form).getLastLoadedUrl().startsWith("file:///android_asset/consentForm/index.html"));
        // The server's form changes meanwhile; the consent send's answer has the settings asked for again.
        backend.saveData("privacy", new JSONObject("{\"jurisdiction\":\"GDPR\",\"consentFormVersion\":\"2\","
                + "\"consentFormUrl\":\"file:///android_asset/consentForm/index.html\"}"));
        // The page's setConsent action records PA, and close removes the form.
        pageNavigates(form, "ttpform://setConsent?consentType=PA");
        pageNavigates(form, "ttpform://close");

        assertEquals(ConsentType.PA, consent.getConsent());
        // Exactly one update: form type ANY causes none, so the count comes from the user's choice
        // alone.
        assertEquals(1, updates.get());
        assertTrue(contentChild(WebView.class) == null);
        // (the first instance's NPA from the start goes to the same user, maybe later: wait for PA)
        assertTrue(waitFor(10, () -> kept(backend).optJSONObject("consents") != null
                && kept(backend).optJSONObject("consents").optJSONObject(consent.getTTID()) != null
                && "PA".equals(kept(backend).optJSONObject("consents").optJSONObject(consent.getTTID()).optString("consentMode"))));
        // Version "2" appears only after the consent send's answer caused a new remote-config
        // request.
        assertTrue(waitFor(10, () -> "2".equals(consent.getVersion())));
    }

    @Test
    public void noneJurisdictionNeedsNoConsent() throws Exception {
        backend = backend(folder.getRoot(), "{\"jurisdiction\":\"NONE\"}");
        TTPPrivacySettings privacy = privacy(startAsUnity());
        assertTrue(waitFor(10, () -> unityMessage("OnRemoteConsentModeReady") != null));
        // NONE needs no form, and applyJurisdiction sets NE.
        assertEquals("{\"consentFormType\":\"NONE\"}", unityMessage("OnRemoteConsentModeReady"));
        assertEquals(ConsentType.NE, privacy.getConsent());
        assertTrue(privacy.gotConsent(privacy.getConsent()));
        assertFalse(privacy.isGdprJurisdiction());
    }

    @Test
    public void purposeStringGivesTheConsent() throws Exception {
        backend = backend(folder.getRoot(), "{\"jurisdiction\":\"GDPR\"}");
        onlineWithLocalHostsOnly();   // the privacy settings open UMP only online
        TTPServiceManager manager = startAsUnity();
        TTPPrivacySettings privacy = privacy(manager);
        assertTrue(waitFor(10, () -> privacy.getConsent() != ConsentType.UNKNOWN));

        // Eleven ones give PA; ten ones and ten zeros give NPA.
        assertEquals(ConsentType.PA, umpFormChoice(manager, "11111111111"));
        assertTrue(privacy.hasUserGrantedConsentToPersonalData());
        assertEquals(ConsentType.NPA, umpFormChoice(manager, "1111111111"));   // 10 purposes only
        assertEquals(ConsentType.NPA, umpFormChoice(manager, "0000000000"));
        assertFalse(privacy.hasUserGrantedConsentToPersonalData());
    }

    /** The user opens the UMP form from the privacy settings and closes it with this purpose string stored. */
    private static ConsentType umpFormChoice(TTPServiceManager manager, String purposes) throws Exception {
        // commit writes synchronously, so the string is stored before the settings open.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("IABTCF_PurposeConsents", purposes).commit();
        privacy(manager).showPrivacySettings();
        assertTrue(waitFor(10, () -> contentChild(WebView.class) != null));
        // The settings page opens the UMP form, which is closed at once.
        pageNavigates(contentChild(WebView.class), "ttpform://showUMP");
        pageNavigates(contentChild(WebView.class), "ttpform://close");
        return privacy(manager).getConsent();
    }
}
