package com.caltavia.ttplugins.openads;

import static com.caltavia.ttplugins.Harness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;

import com.applovin.mediation.ads.MaxStandIn;
import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.TTPSessionMgr;
import com.caltavia.ttplugins.core.interfaces.Billing;
import com.caltavia.ttplugins.core.interfaces.PopupMgr;
import com.caltavia.ttplugins.core.interfaces.PrivacySettings;
import com.caltavia.ttplugins.core.interfaces.RemoteConfig;
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdProvider;
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdsManager;
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAppOpenListener;
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAppOpenProvider;
import com.caltavia.ttplugins.interstitials.AdsTestStart;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class OpenAdsTest {
    /**
     * A single instance, returned by the provider proxy and read by the asserts.
     */
    private final TestAppOpenProvider provider = new TestAppOpenProvider();
    private TTPServiceManager manager;

    // Job 41: the ads manager answers "max", so open ads turn themselves off: through a whole
    // start, a pause and a resume nothing is loaded and nothing reaches Unity.
    @Test
    public void maxPlatformLoadsAndSendsNothing() throws Exception {
        manager = AdsTestStart.start();
        TTPAdsManager adsManager = (TTPAdsManager) manager.getService(TTPAdsManager.class);
        // With platform "max", open ads stay idle for the rest of the test.
        assertEquals("max", adsManager.getAdPlatform());
        assertNotNull(manager.getOpenAds());

        // A whole stop and start cycle, to check that no lifecycle step wakes open ads.
        activity.pause().stop().restart().start().resume();
        idle();

        assertFalse(MaxStandIn.loadRequests.contains("ttp-appopen-unit"));
        assertTrue(sentSince(0, "OnOpenAd", "ShowLoadingScreen", "CloseLoadingScreen").isEmpty());
    }

    // Caching waits for the network, skips while no-ads is bought, a load is running, or an ad
    // under 4 hours old is cached; an older one is replaced.
    @Test
    public void gatesBeforeCachingAndFourHourAge() throws Exception {
        TTPOpenAdsImpl ads = openAdsOnTestProvider();
        // Called by name prefix through reflection; the first session shows nothing.
        call(ads, "tryToShow", TTPSessionMgr.SessionState.APP_START);   // first session: nothing shown
        assertEquals(0, provider.loads);                                   // not connected yet
        ads.noAdsPurchased(true);
        // The connectivity broadcast lets caching go ahead, but no-ads still blocks the load.
        activity.get().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertEquals(0, provider.loads);
        ads.noAdsPurchased(false);
        // Clearing no-ads starts a load at once, with no further broadcast.
        assertEquals(1, provider.loads);
        ads.handleCaching("test");
        assertEquals(1, provider.loads);                                   // caching already

        provider.loaded = true;
        ads.onAdLoaded("TestNetwork");
        ads.handleCaching("test");
        assertEquals(1, provider.loads);                                   // fresh ad cached
        // 4 h 1 m = 241 min = 14,460,000 ms before now, just past the 4-hour limit.
        setField(TTPOpenAdsImpl.class, ads, "loadTime", new Date().getTime() - (4 * 60 + 1) * 60 * 1000L);
        ads.handleCaching("test");
        assertEquals(2, provider.loads);                                   // 4h 1m old: reload

        ads.onAdLoaded("TestNetwork");
        setField(TTPOpenAdsImpl.class, ads, "loadTime", new Date().getTime() - (4 * 60 + 1) * 60 * 1000L);
        // The ad is stale again, but disableAds stops the reload.
        ads.onRemoteConfigReady(new JSONObject("{\"appOpenAdMobKey\":\"ttp-appopen-unit\",\"disableAds\":true}"));
        assertEquals(2, provider.loads);                                   // disabled remotely
    }

    // A new session without a cached ad shows the loading screen; an ad loading in time is shown,
    // otherwise the screen closes after 10 s and a later ad is not popped up.
    @Test
    public void loadingScreenShowsTheAdOrTimesOutAfterTenSeconds() throws Exception {
        TTPOpenAdsImpl ads = openAdsOnTestProvider();
        // Session 2, so the new session is not the first one and the ad may show.
        setField(TTPSessionMgr.class, manager.getService(TTPSessionMgr.class), "mSessionNumber", 2L);
        activity.get().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        int mark = UnityPlayer.messages.size();

        call(ads, "tryToShow", TTPSessionMgr.SessionState.NEW_SESSION);
        assertEquals(Arrays.asList("ShowLoadingScreen()"), sentSince(mark, "ShowLoadingScreen"));
        provider.loaded = true;
        ads.onAdLoaded("TestNetwork");
        waitFor(2, () -> !sentSince(mark, "OnOpenAdClosed").isEmpty());
        // The loading screen closes with result true before the ad reports shown and closed.
        assertEquals(Arrays.asList("CloseLoadingScreen({\"result\":true})", "OnOpenAdShown()", "OnOpenAdClosed({})"),
                sentSince(mark, "CloseLoadingScreen", "OnOpenAd"));

        int later = UnityPlayer.messages.size();
        long started = new Date().getTime();
        call(ads, "tryToShow", TTPSessionMgr.SessionState.NEW_SESSION);
        assertEquals(1, sentSince(later, "ShowLoadingScreen").size());
        waitFor(12, () -> !sentSince(later, "CloseLoadingScreen").isEmpty());
        // 9500 ms rather than 10,000 leaves room for timer slack.
        assertTrue(new Date().getTime() - started >= 9500);
        provider.loaded = true;
        ads.onAdLoaded("TestNetwork");
        idle();
        // Still 1: the ad that loads after the timeout is not shown.
        assertEquals(1, provider.shows);
    }

    /**
     * Open ads built on the running services, with the ads manager left out (so the platform is
     * not "max") and an app-open provider the test drives; no consent, remote config, billing or
     * popup manager answers.
     */
    private TTPOpenAdsImpl openAdsOnTestProvider() throws Exception {
        manager = AdsTestStart.start();
        HashMap<Class<?>, Object> services = services(manager);
        // These services are removed so that none of them answers during the test.
        for (Class<?> absent : new Class<?>[]{TTPAdsManager.class, PrivacySettings.class, RemoteConfig.class, Billing.class, PopupMgr.class}) {
            services.remove(absent);
        }
        services.put(TTPAdProvider.class, Proxy.newProxyInstance(TTPAdProvider.class.getClassLoader(),
                new Class<?>[]{TTPAdProvider.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getAppOpenProvider": return provider;
                        case "isMediationInitiated": return true;
                        // Everything else gets null, so only methods returning objects may be
                        // called on it.
                        default: return null;
                    }
                }));
        return new TTPOpenAdsImpl(new TTPServiceManager.ServiceMap(services), null);
    }

    private static void call(Object target, String name, Object argument) throws Exception {
        for (Method method : target.getClass().getDeclaredMethods()) {
            // A prefix match with one parameter; the first such method found is invoked, so the
            // prefix must pick out a single one.
            if (method.getName().startsWith(name) && method.getParameterCount() == 1) {
                method.setAccessible(true);
                method.invoke(target, argument);
                return;
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** The ad network under open ads, as the test drives it: shows report shown, then closed. */
    static final class TestAppOpenProvider implements TTPAppOpenProvider {
        TTPAppOpenListener listener;
        int loads;
        int shows;
        boolean loaded;

        /**
         * Only counts the loads; a test marks a load done by setting loaded and calling
         * onAdLoaded.
         */
        @Override public void loadAd(String unitId, Boolean landscape, Boolean consent) { loads++; }
        @Override public boolean loaded() { return loaded; }
        @Override public void setListener(TTPAppOpenListener listener) { this.listener = listener; }
        @Override public void setPreloadNumberOfAds(int numOfAds) { }
        @Override public String getAdNetwork() { return "TestNetwork"; }
        @Override public boolean shouldWaitForMediationInit() { return false; }
        @Override public JSONObject getAdShowEventParameters() { return new JSONObject(); }
        @Override public JSONObject createFirebaseAdImpressionEvent() { return new JSONObject(); }

        @Override
        public void show() {
            shows++;
            // Cleared on show, so the same ad is not shown twice.
            loaded = false;
            listener.onAdShown("TestNetwork");
            listener.onAdClosed("TestNetwork");
        }
    }
}
