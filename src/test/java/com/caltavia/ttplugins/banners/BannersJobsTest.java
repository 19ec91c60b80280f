/*
 * Starts the ad plugins through AdsTestStart, optionally naming ad units that fail, and checks
 * banners end to end. The checks cover which view sits in the activity's content, what Unity is
 * sent, and what the house-ads page and server exchange. The request helper builds a plain
 * main-frame GET, so the house banner's WebViewClient can be called directly, and read turns a
 * response body into text. Tests cover showing and hiding the real banner, falling back to the
 * house page, refreshing house ads on a new session, hiding under popups and pauses, and stopping
 * for disableAds and no-ads purchases. Most checks poll with waitFor, because results arrive
 * asynchronously.
 */
package com.caltavia.ttplugins.banners;

import static com.caltavia.ttplugins.Harness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.applovin.mediation.ads.MaxAdView;
import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.enums.TTPsourceType;
import com.caltavia.ttplugins.core.interfaces.BannersUnityBridge;
import com.caltavia.ttplugins.core.interfaces.RemoteConfig;
import com.caltavia.ttplugins.interstitials.AdsTestStart;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import localbackend.LocalBackend;

/** Job 38: banners, real and house, from Unity's start; what Unity and the screen get back. */
@RunWith(RobolectricTestRunner.class)
public class BannersJobsTest {
    /**
     * Passing this unit to start makes it fail, which is how the house-banner test forces the
     * fallback.
     */
    private static final String BANNER_UNIT = "ttp-banner-unit"; // banners.json
    @Rule public TemporaryFolder data = new TemporaryFolder();
    private TTPServiceManager manager;
    private LocalBackend backend;

    @After
    public void tearDown() {
        if (backend != null) backend.stop();
    }

    /**
     * Each call replaces manager, so a second start in a test works on the newly returned one.
     */
    private void start(String... failingAdUnits) throws Exception {
        manager = AdsTestStart.start(failingAdUnits);
    }

    private BannersUnityBridge banners() {
        return manager.getBanners();
    }

    private static WebResourceRequest request(String url) {
        // Only the URL varies; the rest describes a main-frame GET with no gesture, no redirect
        // and no headers.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /**
     * Reads the whole body as UTF-8; this drains the stream, so each response is read once.
     */
    private static String read(WebResourceResponse response) throws Exception {
        return new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    // Start -> OnBannersReady; show() puts the real banner at the bottom of the content view and
    // answers true; its height and ILRD reach Unity; hide() takes it away.
    @Test
    public void showsTheRealBannerAndHidesIt() throws Exception {
        start();
        // OnBannersReady is sent with an empty payload.
        assertEquals("", unityMessage("OnBannersReady"));

        // The message count taken here lets sentSince(from, ...) later see only status changes
        // sent after this point.
        int from = UnityPlayer.messages.size();
        assertTrue(waitFor(5, () -> banners().show()));
        assertTrue(waitFor(5, () -> shownBanner() instanceof MaxAdView));
        FrameLayout container = contentChild(FrameLayout.class);
        assertEquals(Gravity.BOTTOM, ((FrameLayout.LayoutParams) container.getLayoutParams()).gravity);
        assertTrue(container.isClickable());
        assertTrue(waitFor(5, () -> banners().getAdHeight() > 0));
        int height = banners().getAdHeight();
        // The height sent to Unity in OnBannersStatusChange must equal what getAdHeight reports.
        assertTrue(waitFor(5, () -> ("{\"adHeight\":" + height + "}").equals(unityMessage("OnBannersStatusChange"))));
        String ilrd = unityMessage("OnBannersILRD");
        assertNotNull(ilrd);
        assertTrue(ilrd, new JSONObject(ilrd).length() > 0);

        // hide() is expected to answer false, unlike show().
        assertFalse(banners().hide());
        assertTrue(waitFor(5, () -> container.getVisibility() == View.GONE));
        assertEquals(0, banners().getAdHeight());
        assertEquals("{\"adHeight\":0}", unityMessage("OnBannersStatusChange"));

        // Shown again: the height is sent again, once; show, hide, show -> 50, 0, 50.
        assertTrue(waitFor(5, () -> banners().show() && shownBanner() != null));
        // A one-second wait that never succeeds, giving any duplicate height message time to
        // arrive before the list is compared.
        waitFor(1, () -> false);
        String shown = "OnBannersStatusChange({\"adHeight\":" + height + "})";
        // Exactly three status changes, height, 0, height: the second show sends the height once
        // more and no more.
        assertEquals(List.of(shown, "OnBannersStatusChange({\"adHeight\":0})", shown),
                sentSince(from, "OnBannersStatusChange"));
    }

    // Real banners fail to fill: the house page from the unzipped asset shows instead, served by
    // the asset loader; its impression logs adShow and its click opens the store.
    @Test
    public void houseBannerShowsWhenRealOnesFail() throws Exception {
        start(BANNER_UNIT);
        assertTrue(waitFor(5, () -> banners().show()));
        assertTrue(waitFor(5, () -> shownBanner() instanceof WebView));
        WebView web = (WebView) shownBanner();
        // House-ad assets are served under a host made of the lowercased package name plus
        // ".assets".
        String host = activity.get().getPackageName().toLowerCase() + ".assets";
        assertTrue(waitFor(5, () -> String.valueOf(shadowOf(web).getLastLoadedUrl())
                .startsWith("https://" + host + "/houseads/index.html?height=50&width=320")));

        WebViewClient client = shadowOf(web).getWebViewClient();
        assertTrue(read(client.shouldInterceptRequest(web, request(shadowOf(web).getLastLoadedUrl()))).contains("privotec://"));
        assertTrue(read(client.shouldInterceptRequest(web, request("https://" + host + "/houseads/houseAds.json"))).contains("com.caltavia.example.puzzle"));
        // A .png asset is answered with the image/png MIME type.
        assertEquals("image/png", client.shouldInterceptRequest(web, request("https://" + host + "/houseads/puzzle.png")).getMimeType());

        // True means the WebView does not load the privotec URL itself; the show message ends in
        // an adShow Firebase event.
        assertTrue(client.shouldOverrideUrlLoading(web, request("privotec://show?view=banner&id=com.caltavia.example.puzzle")));
        assertTrue(waitFor(5, () -> FirebaseAnalytics.getInstance(activity.get()).events.stream().anyMatch(e -> e.first.equals("adShow"))));

        String store = "https://play.google.com/store/apps/details?id=com.caltavia.example.puzzle";
        // The store link goes URL-encoded in the link parameter, and the click opens it decoded in
        // an ACTION_VIEW intent.
        assertTrue(client.shouldOverrideUrlLoading(web, request("privotec://click?id=com.caltavia.example.puzzle&link=" + Uri.encode(store))));
        Intent opened = shadowOf(activity.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(store, opened.getDataString());
    }

    // A new session asks the house-ads server; the apps come back with their thumbnail saved.
    @Test
    public void newSessionRefreshesHouseAdsFromTheServer() throws Exception {
        Files.write(data.newFile("houseads.json").toPath(), ("{\"timeToDisplay\":20,\"apps\":[{\"bundleId\":\"com.caltavia.example.space\","
                + "\"thumbnail\":\"space.png\",\"appUrl\":\"https://play.google.com/store/apps/details?id=com.caltavia.example.space\","
                + "\"applicationId\":\"com.caltavia.example.space\",\"applicationName\":\"Example Space\"}]}").getBytes(StandardCharsets.UTF_8));
        Files.write(data.newFile("space.png").toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        backend = startBackend(data.getRoot());
        File dir = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "ttp/houseads");
        ShadowStatFs.registerStats(dir, 1000, 1000, 1000); // the disk the thumbnail is saved to
        start(); // the first resume is a new session

        // The refreshed config is written as houseAds_new.json in the same folder as the saved
        // thumbnail.
        File fresh = new File(dir, "houseAds_new.json");
        assertTrue(waitFor(5, fresh::exists));
        JSONObject config = new JSONObject(new String(Files.readAllBytes(fresh.toPath()), StandardCharsets.UTF_8));
        assertEquals(20, config.getInt("timeToDisplay"));
        assertEquals("com.caltavia.example.space", config.getJSONArray("apps").getJSONObject(0).getString("bundleId"));
        assertEquals("space.png", config.getJSONArray("apps").getJSONObject(0).getString("thumbnail"));
        assertTrue(new File(dir, "space.png").exists());
    }

    // A popup (popup manager, per placement) and the app's own pause both hide the banner until
    // they end.
    @Test
    public void popupsAndAppPausesHideTheBanner() throws Exception {
        start();
        assertTrue(waitFor(5, () -> banners().show()));
        assertTrue(waitFor(5, () -> shownBanner() != null));

        // While the interstitial popup is shown, the banner is removed and show() answers false;
        // closing the popup brings the banner back.
        manager.getPopUpMgr().requestActionAsShow(TTPsourceType.TTP_INTERSTITIAL);
        assertTrue(waitFor(5, () -> shownBanner() == null));
        assertFalse(banners().show());
        manager.getPopUpMgr().requestActionAsClose(TTPsourceType.TTP_INTERSTITIAL);
        assertTrue(waitFor(5, () -> shownBanner() != null));

        // The pause hides the banner, and the resume brings it back without another show() call.
        activity.pause();
        assertTrue(waitFor(5, () -> shownBanner() == null));
        activity.resume();
        assertTrue(waitFor(5, () -> shownBanner() != null));
    }

    // disableAds from the remote config, and buying no-ads (now or in an earlier run), stop and hide.
    @Test
    public void disableAdsAndNoAdsStopAndHide() throws Exception {
        start();
        assertTrue(waitFor(5, () -> banners().show()));
        assertTrue(waitFor(5, () -> shownBanner() != null));
        ((RemoteConfig.Listener) banners()).onRemoteConfigReady(new JSONObject().put("disableAds", true));
        assertTrue(waitFor(5, () -> shownBanner() == null));
        assertFalse(banners().show());
        ((RemoteConfig.Listener) banners()).onRemoteConfigReady(new JSONObject().put("disableAds", false));
        assertTrue(waitFor(5, () -> banners().show() && shownBanner() != null));

        // The purchase alone removes a banner that is showing.
        manager.getBilling().setNoAdsItemPurchased(true);
        assertTrue(waitFor(5, () -> shownBanner() == null));
        assertFalse(banners().show());

        // The second start gets a new manager, yet for a whole second show never succeeds and
        // nothing is shown.
        start(); // the purchase is remembered
        assertFalse(waitFor(1, () -> banners().show() || shownBanner() != null));
    }
}
