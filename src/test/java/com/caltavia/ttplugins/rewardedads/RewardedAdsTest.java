package com.caltavia.ttplugins.rewardedads;

import static com.caltavia.ttplugins.Harness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.mediation.ads.MaxStandIn;
import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.interfaces.PopupMgr;
import com.caltavia.ttplugins.core.interfaces.RewardedAds;
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterBackfillAdListener;
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedVideoEventsListener;
import com.caltavia.ttplugins.interstitials.AdsTestStart;
import com.caltavia.ttplugins.interstitials.TTPInterstitialImpl;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RewardedAdsTest {
    /**
     * Set by startWithPopupMgr, which builds both services anew for each run.
     */
    private TTPRewardedAdsServiceImpl rv;
    private TTPInterstitialImpl inter;

    // Job 37: the cached rewarded ad shows; the close says shouldReward true, after the reward.
    @Test
    public void showsTheCachedRewardedAdAndRewards() throws Exception {
        RewardedAds rewarded = AdsTestStart.start().getRewardedAds();
        // Each ready message since start must say loaded true; the set lets repeats pass.
        assertEquals(Collections.singleton("OnRewardedAdsReady({\"loaded\":true})"), new HashSet<>(sentSince(0, "OnRewardedAdsReady")));
        assertTrue(rewarded.isReady());
        int mark = UnityPlayer.messages.size();

        assertTrue(rewarded.show("shop"));
        idle();

        List<String> after = sentSince(mark, "OnRewarded");
        assertEquals("OnRewardedAdsShown()", after.get(0));
        // The shown ad is used up, so ready goes false right after the shown message; the reload
        // later sets it true again.
        assertEquals("OnRewardedAdsReady({\"loaded\":false})", after.get(1));
        assertTrue(after.contains("OnRewardedAdsRevenueReceived({\"revenue\":0.01})"));
        List<String> closed = sentSince(mark, "OnRewardedAdsClosed");
        assertEquals(1, closed.size());
        assertTrue(closeResult(closed.get(0)).getBoolean("shouldReward"));
        assertEquals("{\"loaded\":true}", unityMessage("OnRewardedAdsReady"));
    }

    // A show that fails ends, without a reward.
    @Test
    public void failedShowEndsWithoutReward() throws Exception {
        RewardedAds rewarded = AdsTestStart.start().getRewardedAds();
        // The ad network's display goes nowhere; the provider then reports the display failure.
        MaxRewardedAd.getInstance("ttp-rv-unit", null).setListener(null);
        int mark = UnityPlayer.messages.size();
        assertTrue(rewarded.show("shop"));
        idle();
        ((TTPRewardedVideoEventsListener) rewarded).onAdFailedToShow("AppLovin", "display failed", "shop");
        idle();

        List<String> closed = sentSince(mark, "OnRewardedAdsClosed");
        // Every close, however many arrive, must deny the reward.
        assertFalse(closed.isEmpty());
        for (String close : closed) {
            assertEquals("OnRewardedAdsClosed({\"shouldReward\":false})", close);
        }
        assertFalse(((TTPRewardedAdsServiceImpl) rewarded).isViewVisible());
        assertTrue(sentSince(mark, "OnRewardedAdsShown").isEmpty());
    }

    // Backfill, and backfill with max value: no rewarded ad, a cached interstitial stands in and
    // rewards; in the normal mode nothing is shown.
    @Test
    public void interstitialBackfillsAMissingRewardedAd() throws Exception {
        // Each row is {backfill, maxValue}: backfill alone, backfill with max value, then neither.
        boolean[][] modes = {{true, false}, {true, true}, {false, false}};
        for (boolean[] mode : modes) {
            // ttp-rv-unit is passed as a failing ad unit, so no rewarded ad is cached and only an
            // interstitial can stand in.
            startWithPopupMgr(AdsTestStart.popupMgr(mode[0], mode[1], null), "ttp-rv-unit");
            int mark = UnityPlayer.messages.size();
            boolean backfill = mode[0];

            assertEquals(backfill, rv.isReady());
            assertEquals(backfill, rv.show("shop"));
            idle();

            assertEquals(backfill ? 1 : 0, sentSince(mark, "OnRewardedAdsShown").size());
            List<String> closed = sentSince(mark, "OnRewardedAdsClosed");
            assertEquals(backfill ? 1 : 0, closed.size());
            if (backfill) {
                assertTrue(closeResult(closed.get(0)).getBoolean("shouldReward"));
            }
            // A standing-in interstitial reports only through the rewarded messages.
            assertTrue(sentSince(mark, "OnInterstitialShown", "OnInterstitialClosed").isEmpty());
        }
    }

    // Max value: the cached interstitial stands in when it is worth more than the cached rewarded
    // ad (revenue as reported when each loaded); otherwise the rewarded ad shows.
    @Test
    public void maxValueShowsTheBetterPayingAd() throws Exception {
        startWithPopupMgr(AdsTestStart.popupMgr(false, true, null));
        assertTrue(rv.show("shop"));            // no value known here yet: the rewarded ad; the next caches at 0.01
        idle();
        MaxStandIn.revenue = 0.05;
        assertTrue(inter.show("level_end"));    // the next interstitial caches at 0.05
        idle();
        MaxStandIn.revenue = 0.001;
        int mark = UnityPlayer.messages.size();

        assertTrue(rv.show("shop"));            // 0.05 beats 0.01: the interstitial (next one caches at 0.001)
        idle();
        assertTrue(rv.show("shop"));            // 0.001 loses to 0.01: the rewarded ad
        idle();

        List<String> closed = sentSince(mark, "OnRewardedAdsClosed");
        assertEquals(2, closed.size());
        // adUnitID tells which ad actually stood behind each rewarded close.
        assertEquals("ttp-inter-unit", closeResult(closed.get(0)).getString("adUnitID"));
        assertEquals("ttp-rv-unit", closeResult(closed.get(1)).getString("adUnitID"));
        assertTrue(closeResult(closed.get(1)).getBoolean("shouldReward"));
        assertTrue(sentSince(mark, "OnInterstitialShown", "OnInterstitialClosed").isEmpty());
    }

    /** Starts, then builds rewarded ads and interstitials on the given popup manager's answers. */
    private void startWithPopupMgr(PopupMgr popupMgr, String... failingAdUnits) throws Exception {
        HashMap<Class<?>, Object> services = services(AdsTestStart.start(failingAdUnits));
        services.put(PopupMgr.class, popupMgr);
        // rv goes in under TTPInterBackfillAdListener before the interstitial service is built
        // from the same map.
        TTPServiceManager.ServiceMap map = new TTPServiceManager.ServiceMap(services);
        rv = new TTPRewardedAdsServiceImpl(map, null);
        services.put(TTPInterBackfillAdListener.class, rv);
        inter = new TTPInterstitialImpl(map, null);
        rv.setInterstitialService(inter);
        // Runs the posted load results of both services so their ads are cached before the test
        // shows any.
        idle();
    }

    private static JSONObject closeResult(String message) throws Exception {
        // Cuts the JSON out of a call line: OnRewardedAdsClosed({"shouldReward":true}) gives
        // {"shouldReward":true}.
        return new JSONObject(message.substring(message.indexOf('(') + 1, message.length() - 1));
    }
}
