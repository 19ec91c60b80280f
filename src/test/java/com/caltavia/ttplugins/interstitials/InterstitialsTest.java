/*
 * Tests the interstitial service after an ad start whose mediation is ready. It covers caching and
 * the loaded message, the show-close cycle with its revenue data, hiding under no-ads, gating by
 * the popup manager, and remote-config modes. Unity messages are read with sentSince, either from
 * the start of the log or from a mark taken before the step under test.
 */
package com.caltavia.ttplugins.interstitials;

import static com.caltavia.ttplugins.Harness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.applovin.mediation.ads.MaxStandIn;
import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.interfaces.Interstitials;
import com.caltavia.ttplugins.core.interfaces.PopupMgr;
import com.caltavia.ttplugins.core.interfaces.RemoteConfig;
import com.caltavia.ttplugins.core.interfaces.internal.TTPNoAdsItemPurchased;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class InterstitialsTest {
    private TTPServiceManager manager;

    @Before
    public void setUp() throws Exception {
        manager = AdsTestStart.start();
    }

    @After
    public void tearDown() {
        // The revenue callback is static, so it is reset to a no-op after each test; otherwise a
        // later test would keep feeding an earlier test's queue.
        TTPInterstitialImpl.setBackgroundRevenueCallback(message -> { });
    }

    // Job 36: the configured ad caches (loaded, its revenue), show() shows it, Unity hears shown
    // and closed, and the next ad caches.
    @Test
    public void showsTheCachedInterstitial() throws Exception {
        Interstitials inter = manager.getInterstitials();
        // Compared as a set, this allows the loaded message to be sent more than once, but only
        // with loaded true.
        assertEquals(Collections.singleton("OnInterstitialLoaded({\"loaded\":true})"), new HashSet<>(sentSince(0, "OnInterstitialLoaded")));
        assertTrue(inter.isReady());
        LinkedBlockingQueue<String> paid = new LinkedBlockingQueue<>();
        TTPInterstitialImpl.setBackgroundRevenueCallback(paid::add);
        // Messages before this count are left out, so only those caused by show() are checked.
        int mark = UnityPlayer.messages.size();

        assertTrue(inter.show("level_end"));
        idle();

        // Shown, closed with the ad's ILRD, then the next ad caches and its revenue is reported.
        List<String> after = sentSince(mark, "OnInterstitial");
        // There must be exactly four: shown, closed, then the next ad's loaded and revenue
        // messages.
        assertEquals(4, after.size());
        assertEquals("OnInterstitialShown()", after.get(0));
        String closed = after.get(1);
        // This strips the message name and its closing parenthesis, leaving the ILRD JSON.
        JSONObject ilrd = new JSONObject(closed.substring("OnInterstitialClosed(".length(), closed.length() - 1));
        assertEquals("ttp-inter-unit", ilrd.getString("adUnitID"));
        assertEquals(0.01, ilrd.getDouble("revenue"), 1e-9);
        assertEquals(Arrays.asList("OnInterstitialLoaded({\"loaded\":true})", "OnInterstitialRevenueReceived({\"revenue\":0.01})"),
                after.subList(2, 4));
        // The same ILRD reaches the background revenue callback, off the main thread.
        assertEquals(ilrd.toString(), paid.poll(2, TimeUnit.SECONDS));
    }

    @Test
    public void notCachedMeansNoShow() throws Exception {
        // A second start replaces setUp's manager; its one ad unit fails with no fill, so nothing
        // caches.
        manager = AdsTestStart.start("ttp-inter-unit");
        Interstitials inter = manager.getInterstitials();
        assertFalse(inter.isReady());
        assertFalse(inter.show("level_end"));
        idle();
        assertTrue(sentSince(0, "OnInterstitialShown").isEmpty());
        // Only a loaded-true message is ruled out; loaded-false messages may still be sent.
        assertFalse(sentSince(0, "OnInterstitialLoaded").contains("OnInterstitialLoaded({\"loaded\":true})"));
    }

    // No-ads bought: Unity is told "not loaded" and show() declines, but the ad stays cached for
    // RV backfill.
    @Test
    public void noAdsHidesTheAdButKeepsItForBackfill() {
        Interstitials inter = manager.getInterstitials();
        ((TTPNoAdsItemPurchased) inter).noAdsPurchased(true);
        assertEquals("{\"loaded\":false}", unityMessage("OnInterstitialLoaded"));
        assertFalse(inter.isReady());
        assertFalse(inter.show("level_end"));
        // The cached ad is still reported ready as rewarded backfill, though it is hidden from
        // Unity and from show().
        assertTrue(inter.isReadyAsRVBackfill());
    }

    // The popup manager's answer gates show(): a disabled location is declined, others shown.
    @Test
    public void disabledLocationIsDeclined() throws Exception {
        HashMap<Class<?>, Object> services = services(manager);
        services.put(PopupMgr.class, AdsTestStart.popupMgr(false, false, "menu"));
        // This builds a separate instance from a copy of the running services, with the popup
        // manager swapped for one that declines menu; idle lets it cache before it shows.
        TTPInterstitialImpl inter = new TTPInterstitialImpl(new TTPServiceManager.ServiceMap(services), null);
        idle();
        assertFalse(inter.show("menu"));
        idle();
        assertTrue(sentSince(0, "OnInterstitialShown").isEmpty());
        assertTrue(inter.show("level_end"));
        idle();
        // One shown message in the whole log proves the menu call sent none and the level_end call
        // sent one.
        assertEquals(1, sentSince(0, "OnInterstitialShown").size());
    }

    // Remote config: disableAds (or the key "disable") turns interstitials off; modes are parsed.
    @Test
    public void remoteConfigModes() throws Exception {
        TTPServiceManager.ServiceMap services = new TTPServiceManager.ServiceMap(services(manager));
        InterstitialsConfigParser parser = new InterstitialsConfigParser(services);
        assertEquals("singleCaching with key: ttp-inter-unit", parser.describeMode());
        parser.onRemoteConfigUpdate(new JSONObject("{\"interMode\":\"preloadCaching\",\"admobInterPreloadNumOfAds\":9}"));
        // The 9 asked for is described as 5 ads.
        assertEquals("preloadCaching with key: ttp-inter-unit and numOfAds: 5", parser.describeMode());
        parser.onRemoteConfigUpdate(new JSONObject("{\"interMode\":\"waterfall\",\"interstitialWaterfall\":[\"a\",\"\",\"b\"]}"));
        // The empty waterfall entry is dropped: ["a","","b"] becomes [a, b].
        assertEquals(Arrays.asList("a", "b"), parser.getWaterfallKeys());
        parser.onRemoteConfigUpdate(new JSONObject("{\"interstitialsAdMobKey\":\"disable\"}"));
        // Setting the ad key to the word disable turns the mode off.
        assertEquals("disabled", parser.describeMode());

        Interstitials inter = manager.getInterstitials();
        int loads = MaxStandIn.loadRequests.size();
        ((RemoteConfig.Listener) inter).onRemoteConfigReady(new JSONObject("{\"disableAds\":true}"));
        idle();
        assertFalse(inter.show("level_end"));
        // There are no new load requests after disableAds, so the service stops caching as well as
        // showing.
        assertEquals(loads, MaxStandIn.loadRequests.size());
    }
}
