/*
 * Robolectric tests that drive the privacy module against a local backend and check what it
 * stores, sends to Unity and reports to the server. Each test writes a jurisdiction into
 * privacy.json, starts the backend on that folder, then starts the plugins as Unity would and
 * takes the privacy module from the service manager. Asynchronous results are awaited by polling
 * with waitFor. The server's side is read back through kept, and the backend is stopped after each
 * test.
 */
package com.caltavia.ttplugins.privacysettings;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.common.TTPLocalStorage;
import com.caltavia.ttplugins.core.common.TTPUtils;
import com.caltavia.ttplugins.core.enums.AudienceMode;
import com.caltavia.ttplugins.core.enums.ConsentType;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import localbackend.LocalBackend;

import static com.caltavia.ttplugins.Harness.*;
import static com.caltavia.ttplugins.privacysettings.PrivacyTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 22-26: audience and age gate, the privacy popup, forget me, CCPA do-not-sell, TTID. */
@RunWith(RobolectricTestRunner.class)
public class PrivacyJobsTest {
    /**
     * A fresh folder per test, so one test's privacy.json and kept user data never reach another.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private LocalBackend backend;

    @After
    public void tearDown() {
        // The backend is null when a test fails before starting it.
        if (backend != null) {
            backend.stop();
        }
    }

    @Test
    public void audienceModeAndAgeGate() throws Exception {
        backend = backend(folder.getRoot(), "{\"jurisdiction\":\"GDPR\"}");
        TTPServiceManager manager = startAsUnity();
        TTPPrivacySettings built = privacy(manager);
        // global.json builds for a non-children audience: no age gate.
        assertEquals(AudienceMode.NON_CHILDREN, built.getAudienceMode());
        assertFalse(built.shouldShowAgeGate());

        // A mixed-audience build asks for the age; its listeners hear once, and the consent form waits for it: with
        // no consent cached (the start's is stored by then) and no purpose string stored, a child gets UA.
        assertTrue(waitFor(10, () -> unityGot("OnRemoteConsentModeReady")));
        TTPLocalStorage storage = new TTPLocalStorage(manager.getActivity());
        // Removing the stored consent mode means the "UA" read back later can only have been
        // written by the mixed build.
        storage.delete("psdkLocalConsentMode");
        // Messages from here on belong to the mixed build, so sentSince(mark, ...) ignores the
        // first start's OnRemoteConsentModeReady.
        int mark = UnityPlayer.messages.size();
        // Built on the first manager's services, with a build config that turns the audience to
        // mixed.
        TTPPrivacySettings mixed = new TTPPrivacySettings(new TTPServiceManager.ServiceMap(services(manager)), new JSONObject("{\"audienceModeBuildOnly\":\"mixed\"}"));
        AtomicInteger told = new AtomicInteger();
        // The cast fixes which listener interface the method reference implements.
        mixed.addListener((com.caltavia.ttplugins.core.interfaces.TTPIageSetListener) told::incrementAndGet);
        assertTrue(mixed.shouldShowAgeGate());
        assertTrue(waitFor(10, () -> !sentSince(mark, "OnRemoteConsentModeReady").isEmpty()));
        mixed.setAge(12);
        // The second age replaces the first (13 is what storage holds), yet the counter stays at
        // one.
        mixed.setAge(13);
        assertEquals(1, told.get());
        // Consent is decided asynchronously once the age is set, so it is polled for.
        assertTrue(waitFor(10, () -> mixed.getConsent() == ConsentType.UA));
        assertEquals("UA", storage.getString("psdkLocalConsentMode"));
        assertEquals(AudienceMode.MIXED_CHILDREN, mixed.getAudienceMode());
        // With a stored age of 13 the module still reports under-age and flags child-directed
        // treatment in its privacy map.
        assertTrue(mixed.isUnderAged());
        assertEquals(13L, storage.getLong("ttpAge", -1));
        assertTrue((Boolean) mixed.getPrivacyMap().get("tagForChildDirectedTreatment"));
    }

    @Test
    public void privacyPopupRunsTheFormActionsAndTellsUnityWhenClosed() throws Exception {
        backend = backend(folder.getRoot(), "{\"jurisdiction\":\"GDPR\"}");
        TTPServiceManager manager = startAsUnity();
        TTPPrivacySettings privacy = privacy(manager);
        // Waiting for consent to leave UNKNOWN lets the start's consent step finish before the
        // popup is asked for.
        assertTrue(waitFor(10, () -> privacy.getConsent() != ConsentType.UNKNOWN));
        assertTrue(privacy.shouldShowPrivacySettings());

        privacy.showPrivacySettings();
        // The popup's WebView is added to the content view asynchronously.
        assertTrue(waitFor(10, () -> contentChild(WebView.class) != null));
        WebView form = contentChild(WebView.class);
        // The form is loaded with the current consent (NPA under GDPR) and the store as query
        // parameters.
        assertTrue(shadowOf(form).getLastLoadedUrl().startsWith("file:///android_asset/privacyFormTCF/index.html?consentType=NPA&store=google"));
        pageNavigates(form, "ttpform://setConsent?consentType=PA");
        assertEquals(ConsentType.PA, privacy.getConsent());
        // Changing consent does not close the form, so Unity hears nothing yet.
        assertNull(unityMessage("OnPrivacySettingsPopUpClosed"));
        pageNavigates(form, "ttpform://close");
        // The close message has an empty payload, and the WebView is taken off the screen.
        assertEquals("", unityMessage("OnPrivacySettingsPopUpClosed"));
        assertNull(contentChild(WebView.class));
    }

    @Test
    public void forgetMeTellsTheServerAndReplacesTheIds() throws Exception {
        backend = backend(folder.getRoot(), "{\"jurisdiction\":\"GDPR\"}");
        TTPServiceManager manager = startAsUnity();
        TTPPrivacySettings privacy = privacy(manager);
        // A thread-safe list, as the TTID callback may run off the test thread while it polls.
        List<String> ttids = new CopyOnWriteArrayList<>();
        privacy.registerToTTID(ttids::add);
        // Both the first TTID and the advertising ID must be known before forgetting.
        assertTrue(waitFor(10, () -> ttids.size() == 1 && privacy.getAdvertisingId() != null));
        TTPLocalStorage storage = new TTPLocalStorage(manager.getActivity());
        String clientId = TTPUtils.getTTClientId(storage);

        privacy.forgetUser();
        // Forgetting makes the same listener hear a second, new TTID.
        assertTrue(waitFor(10, () -> ttids.size() == 2));
        assertNotEquals(ttids.get(0), ttids.get(1));
        assertNotEquals(clientId, TTPUtils.getTTClientId(storage));
        // The backend keeps each forget request in a "forgotten" array; its first entry names the
        // old TTID.
        JSONObject forgotten = kept(backend).getJSONArray("forgotten").getJSONObject(0);
        assertEquals(ttids.get(0), forgotten.getString("userId"));
        assertTrue(forgotten.getBoolean("forgetUser"));
        assertEquals(ConsentType.NPA, privacy.getConsent());
        // The default true makes only a stored false pass, that is, once the server has accepted
        // the forget.
        assertTrue(waitFor(10, () -> !storage.getBoolean("failedServerForgetRequestSend", true)));
    }

    @Test
    public void ccpaDoNotSellWritesGadRdpAndTellsTheServer() throws Exception {
        backend = backend(folder.getRoot(), "{\"jurisdiction\":\"CCPA\"}");
        TTPServiceManager manager = startAsUnity();
        TTPPrivacySettings privacy = privacy(manager);
        assertTrue(waitFor(10, () -> privacy.isCcpaJurisdiction() && privacy.getAdvertisingId() != null));
        TTPLocalStorage storage = new TTPLocalStorage(manager.getActivity());
        // A default of -1 tells a missing key apart from a stored 0.
        assertEquals(0, storage.getInt("gad_rdp", -1));
        assertEquals("{\"consentFormType\":\"NONE\"}", unityMessage("OnRemoteConsentModeReady"));
        // CCPA starts with implicit consent: data may be sold until the user says otherwise.
        assertEquals(ConsentType.PA, privacy.getConsent());
        assertFalse(privacy.isCcpaDoNotSellMode());

        privacy.showPrivacySettings();
        assertTrue(waitFor(10, () -> contentChild(WebView.class) != null));
        pageNavigates(contentChild(WebView.class), "ttpform://setDoNotSell?consentType=NPA");

        // The do-not-sell action flips gad_rdp from 0 to 1 at once.
        assertEquals(1, storage.getInt("gad_rdp", -1));
        assertTrue(privacy.isCcpaDoNotSellMode());
        assertTrue(waitFor(10, () -> kept(backend).optJSONObject("ccpa") != null));
        // The backend keeps CCPA choices keyed by TTID.
        JSONObject sent = kept(backend).getJSONObject("ccpa").getJSONObject(privacy.getTTID());
        assertEquals("NPA", sent.getString("mode"));
        assertTrue(waitFor(10, () -> !storage.getBoolean("failedServerDataCcpa", true)));
    }

    @Test
    public void ttidComesFromTheServerAndIsKept() throws Exception {
        backend = backend(folder.getRoot(), "{\"jurisdiction\":\"GDPR\"}");
        TTPServiceManager manager = startAsUnity();
        TTPPrivacySettings privacy = privacy(manager);
        List<String> ttids = new CopyOnWriteArrayList<>();
        privacy.registerToTTID(ttids::add);
        assertTrue(waitFor(10, () -> ttids.size() == 1));
        String clientId = TTPUtils.getTTClientId(new TTPLocalStorage(manager.getActivity()));
        // The backend maps the device's client ID to the TTID it handed out.
        assertEquals(kept(backend).getJSONObject("users").getString(clientId), ttids.get(0));

        // The debug "Show IDs" button (additionalConfig) opens a popup whose TTID line is the privacy module's.
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText appends to found, so after the popup search below the TTID label is
        // its second entry.
        manager.getActivity().getWindow().getDecorView().findViewsWithText(found, "Show IDs", View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        idle();
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        popup.findViewsWithText(found, "TTID", View.FIND_VIEWS_WITH_TEXT);
        // The TTID value is the second child of the label's parent.
        assertEquals(ttids.get(0), ((TextView) ((ViewGroup) found.get(1).getParent()).getChildAt(1)).getText().toString());

        // The next start of the app keeps it, and a listener hears it once.
        TTPPrivacySettings again = privacy(startAsUnity());
        assertEquals(ttids.get(0), again.getTTID());
        List<String> heard = new CopyOnWriteArrayList<>();
        again.registerToTTID(heard::add);
        // Waiting for the start's consent message lets any late TTID callbacks arrive before the
        // count is checked.
        assertTrue(waitFor(10, () -> unityMessage("OnRemoteConsentModeReady") != null));
        assertEquals(List.of(ttids.get(0)), heard);
        assertNotNull(again.getPrivacyMap().get("version"));
    }
}
