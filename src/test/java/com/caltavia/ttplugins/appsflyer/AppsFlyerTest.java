/*
 * Drives the AppsFlyer integration with a local backend that stores a privacy jurisdiction and
 * per-package conversion data before the plugins start as Unity would. Outcomes are read from
 * AppsFlyerLib.events, its stopped flag, Unity messages and the Firebase event log. setUp empties
 * the event list and stops the SDK, so each test starts from the same point. logEvent's boolean
 * result is used throughout as the probe of whether tracking runs. Tests cover non-organic and
 * organic installs, missing conversion data, event, purchase and ad-view reporting, GDPR consent
 * changes, and children or mixed audience builds, made by putting other privacy settings into a
 * service map.
 */
package com.caltavia.ttplugins.appsflyer;

import com.appsflyer.AppsFlyerLib;
import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.TTPSessionMgr;
import com.caltavia.ttplugins.core.enums.ConsentType;
import com.caltavia.ttplugins.core.enums.TTPMediationType;
import com.caltavia.ttplugins.core.interfaces.AppsFlyer;
import com.caltavia.ttplugins.core.interfaces.PrivacySettings;
import com.caltavia.ttplugins.core.interfaces.TTIDProvider;
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPILRDData;
import com.caltavia.ttplugins.privacysettings.TTPPrivacySettings;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

import localbackend.LocalBackend;

import static com.caltavia.ttplugins.Harness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppsFlyerTest {
    /**
     * The conversion data saved by startWithConversion is keyed under this package name.
     */
    private static final String PKG = "com.calnorex.bombevolution";
    @Rule
    public TemporaryFolder data = new TemporaryFolder();
    private LocalBackend backend;

    @Before
    public void setUp() {
        AppsFlyerLib.events.clear();
        // Stopping here undoes any start left from an earlier test, so the stopped flag starts out
        // true.
        AppsFlyerLib.getInstance().stop(false, null);
    }

    @After
    public void tearDown() {
        if (backend != null) backend.stop();
    }

    /** No privacy jurisdiction (tracking allowed) unless one is given. */
    private TTPServiceManager startWithConversion(String conversionJson) throws Exception {
        return startWithConversion(conversionJson, "NONE");
    }

    /**
     * Both records are saved before startAsUnity, so they are already on the backend when the
     * plugins start.
     */
    private TTPServiceManager startWithConversion(String conversionJson, String jurisdiction) throws Exception {
        backend = startBackend(data.getRoot());
        backend.saveData("privacy", new JSONObject().put("jurisdiction", jurisdiction));
        backend.saveData("appsflyer", new JSONObject().put(PKG, new JSONObject(conversionJson)));
        return startAsUnity();
    }

    @Test
    public void nonOrganicInstallIsReportedToUnityAndKept() throws Exception {
        TTPServiceManager manager = startWithConversion("{\"af_status\": \"Non-organic\", \"media_source\": \"facebook\","
                + " \"campaign\": \"summer\", \"campaign_id\": \"c-17\", \"is_fb\": true}");
        AppsFlyer appsFlyer = manager.getAppsFlyer();
        assertTrue(waitFor(5, () -> unityGot("AppsFlyerInstallationReceived")));
        String received = unityMessage("AppsFlyerInstallationReceived");
        // The received text is the assertion message, so a failure shows what Unity got.
        assertTrue(received, received.contains("\"campaignId\":\"c-17\"") && received.contains("\"mediaSource\":\"facebook\""));
        // The kept data uses the plugin's own keys, campaignId, mediaSource and campaignName,
        // taken from the conversion's campaign_id, media_source and campaign.
        JSONObject kept = new JSONObject(appsFlyer.getAppsFlyerAttributionData());
        assertEquals("c-17", kept.getString("campaignId"));
        assertEquals("facebook", kept.getString("mediaSource"));
        assertEquals("summer", kept.getString("campaignName"));
        assertFalse(appsFlyer.getAppsflyerId().isEmpty());
        // the attribution event reached analytics
        waitFor(5, () -> manager.getEventsFromLogFile("Firebase", "appsFlyerAttribution").contains("facebook"));
        String event = manager.getEventsFromLogFile("Firebase", "appsFlyerAttribution");
        assertTrue(event, event.contains("\"afAttrMediaSource\":\"facebook\"") && event.contains("\"afAttrCampaignID\":\"c-17\""));
        // the push token became AppsFlyer's uninstall token
        waitFor(5, () -> AppsFlyerLib.events.stream().anyMatch(e -> e.startsWith("uninstallToken ")));
        // "uninstallToken " is 15 characters, so a length over 20 requires a token of at least six
        // characters after it.
        assertTrue(AppsFlyerLib.events.toString(), AppsFlyerLib.events.stream().anyMatch(e -> e.startsWith("uninstallToken ") && e.length() > 20));
    }

    @Test
    public void organicInstallAndConversionFailureReportNoInstallation() throws Exception {
        AppsFlyer appsFlyer = startWithConversion("{\"af_status\": \"Organic\", \"is_first_launch\": true}").getAppsFlyer();
        // logEvent turns true once tracking runs, so this waits for the SDK to start.
        waitFor(5, () -> appsFlyer.logEvent("probe", new JSONObject()));
        // The sleep and idle give a late installation message time to arrive before its absence is
        // asserted.
        Thread.sleep(500);
        idle();
        assertFalse(unityGot("AppsFlyerInstallationReceived"));
        // With an organic install each attribution field reads "NA".
        assertEquals("{\"campaignId\":\"NA\",\"mediaSource\":\"NA\",\"campaignName\":\"NA\"}", appsFlyer.getAppsFlyerAttributionData());

        // no conversion data to be had (the backend answers 404): the fail path keeps tracking, reports nothing
        backend.saveData("appsflyer", new JSONObject());
        AppsFlyer again = startAsUnity().getAppsFlyer();
        waitFor(5, () -> again.logEvent("probe", new JSONObject()));
        Thread.sleep(500);
        idle();
        // Even after the conversion failed, events are still accepted.
        assertTrue(again.logEvent("probe", new JSONObject()));
        assertFalse(unityGot("AppsFlyerInstallationReceived"));
    }

    @Test
    public void eventsPurchasesAndAdViews() throws Exception {
        TTPAppsFlyerImpl appsFlyer = (TTPAppsFlyerImpl) startWithConversion("{\"af_status\": \"Organic\"}").getAppsFlyer();
        waitFor(5, () -> appsFlyer.logEvent("probe", null));
        appsFlyer.logEventUnity("level_up", "{\"level\": 4}");
        appsFlyer.reportPurchase(1.99f, "USD", "noads");
        // Zero, negative and empty-currency purchases are sent as well, but only one af_purchase
        // event is expected below, so all three are dropped.
        appsFlyer.reportPurchase(0f, "USD");
        appsFlyer.reportPurchase(-1f, "USD");
        appsFlyer.reportPurchase(2.5f, "");
        appsFlyer.reportAdView(TTPMediationType.MAX, "interstitial", "unit-1", new TTPILRDData(0.02f, "USD", "exact", "creative-1"));
        idle();
        assertTrue(AppsFlyerLib.events.contains("probe {}"));
        // The Unity event's JSON is re-serialised: the space in {"level": 4} is gone.
        assertTrue(AppsFlyerLib.events.contains("level_up {\"level\":4}"));
        assertEquals(1, AppsFlyerLib.events.stream().filter(e -> e.startsWith("af_purchase ")).count());
        String purchase = AppsFlyerLib.events.stream().filter(e -> e.startsWith("af_purchase ")).findFirst().get();
        assertTrue(purchase, purchase.contains("\"af_currency\":\"USD\"") && purchase.contains("\"af_content_id\":\"noads\"") && purchase.contains("1.99"));
        assertTrue(AppsFlyerLib.events.stream().anyMatch(e -> e.startsWith("af_ad_view ") && e.contains("\"af_adrev_ad_type\":\"interstitial\"")));
    }

    @Test
    public void npaUserIsTrackedOnlyForTheFirstInstallAttributionUntilConsentIsGiven() throws Exception {
        // GDPR without a choice yet: NPA
        TTPServiceManager manager = startWithConversion("{\"af_status\": \"Organic\"}", "GDPR");
        // started once so the install is attributed, stopped when the conversion data came
        waitFor(5, () -> AppsFlyerLib.getInstance().isStopped());
        // Under GDPR with no choice made yet, consent is NPA.
        assertEquals(ConsentType.NPA, manager.getPrivacySettings().getConsent());
        assertTrue(AppsFlyerLib.getInstance().isStopped());
        assertFalse(manager.getAppsFlyer().logEvent("probe", new JSONObject()));

        // next run: after that successful run, NPA keeps tracking from starting
        TTPServiceManager again = startAsUnity();
        // Waits until consent leaves UNKNOWN, so the stopped flag is checked only after the
        // privacy decision.
        waitFor(5, () -> again.getPrivacySettings().getConsent() != ConsentType.UNKNOWN);
        idle();
        assertTrue(AppsFlyerLib.getInstance().isStopped());
        assertFalse(again.getAppsFlyer().logEvent("probe", new JSONObject()));

        // the user consents: tracking starts (the SDK un-stopped first)
        again.getPrivacySettings().setConsent(ConsentType.PA);
        waitFor(5, () -> again.getAppsFlyer().logEvent("probe", new JSONObject()));
        assertFalse(AppsFlyerLib.getInstance().isStopped());
        assertTrue(again.getAppsFlyer().logEvent("probe", new JSONObject()));

        // and withdrawn again: stopped at once
        again.getPrivacySettings().setConsent(ConsentType.NPA);
        idle();
        assertTrue(AppsFlyerLib.getInstance().isStopped());
        assertFalse(again.getAppsFlyer().logEvent("probe", new JSONObject()));
    }

    /** A copy of the started services, with privacy settings of another audience build in place. */
    private static TTPServiceManager.ServiceMap withAudience(TTPServiceManager manager, String audience) throws Exception {
        HashMap<Class<?>, Object> services = services(manager);
        TTPServiceManager.ServiceMap map = new TTPServiceManager.ServiceMap(services);
        TTPPrivacySettings privacy = new TTPPrivacySettings(map, new JSONObject().put("audienceModeBuildOnly", audience));
        services.put(PrivacySettings.class, privacy);
        services.put(TTIDProvider.class, privacy);
        return map;
    }

    @Test
    public void childrenBuildsSendNoUnityEventsPurchasesOrAdViewsAndMixedWaitsForTheAge() throws Exception {
        TTPServiceManager manager = startWithConversion("{\"af_status\": \"Organic\"}");
        waitFor(5, () -> manager.getAppsFlyer().logEvent("probe", new JSONObject()));

        // An empty JSONObject is the configuration, so only the children audience sets this
        // instance apart.
        TTPAppsFlyerImpl children = new TTPAppsFlyerImpl(withAudience(manager, "children"), new JSONObject());
        children.logEventUnity("level_up", "{\"level\": 4}");
        children.reportPurchase(1.99f, "USD", "noads");
        children.reportAdView(TTPMediationType.MAX, "interstitial", "unit-1", new TTPILRDData(0.02f, "USD", "exact", "creative-1"));
        idle();
        // Neither the Unity event nor any af_ purchase or ad-view event is sent for a children
        // build.
        assertFalse(AppsFlyerLib.events.toString(), AppsFlyerLib.events.stream().anyMatch(e -> e.startsWith("level_up") || e.startsWith("af_")));

        // mixed audience: no tracking while the age is unknown, started once it is set
        TTPServiceManager.ServiceMap mixedServices = withAudience(manager, "mixed");
        TTPPrivacySettings mixed = (TTPPrivacySettings) mixedServices.getService(PrivacySettings.class);
        TTPAppsFlyerImpl appsFlyer = new TTPAppsFlyerImpl(mixedServices, new JSONObject());
        // Waits for the mixed build's consent to be decided before the new-session resume.
        waitFor(5, () -> mixed.getConsent() != ConsentType.UNKNOWN);
        // With the age still unknown, this new-session resume leaves tracking off.
        appsFlyer.onResume(TTPSessionMgr.SessionState.NEW_SESSION);
        idle();
        assertFalse(appsFlyer.logEvent("probe", new JSONObject()));
        // Setting an age of 30 resolves the mixed audience, after which logEvent turns true.
        mixed.setAge(30);
        waitFor(5, () -> appsFlyer.logEvent("probe", new JSONObject()));
        assertTrue(appsFlyer.logEvent("probe", new JSONObject()));
    }
}
