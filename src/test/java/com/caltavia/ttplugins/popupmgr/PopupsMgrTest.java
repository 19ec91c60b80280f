/*
 * Tests the popup manager's show rules through real starts against a local backend on a temporary
 * folder. startWithRemote writes popup parameters into the remote config template as the
 * clikConfig_popups feature, then waits until the started manager answers as they ask. The tests
 * cover show and close messages and the popup interval, first-popup rules by session and level,
 * disabled locations, the eCPM override, purchase and rewarded-to-interstitial timers, geo
 * configs, values kept for an offline start, and banners paused while a popup shows.
 */
package com.caltavia.ttplugins.popupmgr;

import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.common.TTPUtils;
import com.caltavia.ttplugins.core.interfaces.PopupMgr;
import com.caltavia.ttplugins.core.interfaces.PopupMgr.ShouldShowStatus;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.function.Predicate;

import localbackend.LocalBackend;

import static com.caltavia.ttplugins.Harness.*;
import static com.caltavia.ttplugins.core.enums.TTPsourceType.TTP_INTERSTITIAL;
import static com.caltavia.ttplugins.core.enums.TTPsourceType.TTP_RV;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PopupsMgrTest {
    @Rule
    public TemporaryFolder data = new TemporaryFolder();
    private LocalBackend backend;

    @Before
    public void setUp() throws Exception {
        backend = startBackend(data.getRoot());
    }

    @After
    public void tearDown() {
        // Every test leaves a running backend here: the one that stops it mid-test starts a new
        // one before ending.
        backend.stop();
    }

    /**
     * The start, with the backend's remote config template holding these popup parameters in a clik
     * feature (as the game's remote config does); waits until this run's popup manager answers as
     * they ask.
     */
    private PopupMgr startWithRemote(String popupParams, Predicate<PopupMgr> applied) throws Exception {
        // Null leaves the template as the backend already has it.
        if (popupParams != null) {
            JSONObject feature = new JSONObject().put("metadata", new JSONObject().put("setting", "A").put("setting_id", "1"))
                    .put("parameters", new JSONObject(popupParams));
            // The feature is stored as a JSON string in defaultValue.value, one level of JSON
            // inside another.
            backend.saveData("remoteconfig", new JSONObject().put("parameters", new JSONObject().put("clikConfig_popups",
                    new JSONObject().put("defaultValue", new JSONObject().put("value", feature.toString())))));
        }
        PopupMgr popups = startAsUnity().getPopUpMgr();
        // The config arrives in the background, so the predicate serves as the sync point; its
        // result is not checked, but the asserts that follow are.
        waitFor(5, () -> applied.test(popups));
        return popups;
    }

    private static Predicate<PopupMgr> answers(ShouldShowStatus status, String placement) {
        return popups -> popups.shouldShowStatus(TTP_INTERSTITIAL, placement) == status;
    }

    /** Reports a purchase that many seconds ago, then checks the answer. */
    private static Predicate<PopupMgr> purchasedAgo(long seconds, ShouldShowStatus status) {
        // Reporting inside the predicate repeats it on each poll, so the purchase stays that many
        // seconds before the current time.
        return popups -> {
            ((TTPPopupsMgrImpl) popups).reportPurchaseDate(TTPUtils.now() - seconds);
            return answers(status, "game").test(popups);
        };
    }

    @Test
    public void showAndCloseTellUnityAndStartTheInterval() throws Exception {
        PopupMgr popups = startWithRemote(null, p -> true);
        assertTrue(popups.shouldShow(TTP_INTERSTITIAL));
        popups.onShow(TTP_INTERSTITIAL, "levelEnd", "max");
        assertEquals("", unityMessage("OnPopupShown"));
        // While a popup is showing, another interstitial is declined.
        assertEquals(ShouldShowStatus.DECLINED_ALREADY_SHOWING, popups.shouldShowStatus(TTP_INTERSTITIAL, "levelEnd"));
        popups.onClose(TTP_INTERSTITIAL);
        assertEquals("", unityMessage("OnPopupClosed"));
        // the shipped config asks 15 s between popups
        assertEquals(ShouldShowStatus.DECLINED_TIME_BETWEEN_POPUPS, popups.shouldShowStatus(TTP_INTERSTITIAL, "levelEnd"));
        // The string form of the type gives the same decline.
        assertFalse(((TTPPopupsMgrImpl) popups).shouldShow("interstitial"));
        // rewarded is not held by the interstitial rules
        assertTrue(popups.shouldShow(TTP_RV));
    }

    @Test
    public void firstPopupRulesLevelLocationsAndEcpmThreshold() throws Exception {
        // The locations list arrives as a JSON string inside the parameters, and the eCPM
        // threshold is 5.5 for session 1.
        PopupMgr popups = startWithRemote("{\"firstPopupAtSession\": 1, \"levelToFirstPopup\": 3,"
                + " \"locationsToDisable\": \"[\\\"menu\\\"]\", \"ecpmToResetProfileBySession\": {\"1\": 5.5}}",
                answers(ShouldShowStatus.DECLINED_LEVEL_TO_FIRST_POPUP, "game"));
        assertEquals(ShouldShowStatus.DECLINED_LEVEL_TO_FIRST_POPUP, popups.shouldShowStatus(TTP_INTERSTITIAL, "game"));
        // an eCPM above the threshold overrides the decline, one below does not
        assertEquals(ShouldShowStatus.SHOULD_SHOW_ECPM_THRESHOLD, popups.shouldShowStatus(TTP_INTERSTITIAL, "game", 10));
        assertFalse(popups.shouldShow(TTP_INTERSTITIAL, 5.2));
        popups.setLevel(3);
        popups.setLevel(1); // never lowers
        // Level 3 now meets levelToFirstPopup 3.
        assertEquals(ShouldShowStatus.SHOULD_SHOW, popups.shouldShowStatus(TTP_INTERSTITIAL, "game"));
        assertEquals(ShouldShowStatus.DECLINED_DISABLED_LOCATION, popups.shouldShowStatus(TTP_INTERSTITIAL, "menu"));

        // remote values and the level are kept for the next start, also with the server down
        backend.stop();
        // With the backend down, this start answers from the config and level kept from the last
        // run: game shows and menu is still disabled.
        PopupMgr restarted = startWithRemote("{\"levelToFirstPopup\": 3}", answers(ShouldShowStatus.DECLINED_DISABLED_LOCATION, "menu"));
        assertEquals(ShouldShowStatus.SHOULD_SHOW, restarted.shouldShowStatus(TTP_INTERSTITIAL, "game"));
        assertEquals(ShouldShowStatus.DECLINED_DISABLED_LOCATION, restarted.shouldShowStatus(TTP_INTERSTITIAL, "menu"));

        // A new backend runs on the same folder; asking for the first popup at session 5 declines
        // by session count in this later session.
        backend = startBackend(data.getRoot());
        PopupMgr laterSession = startWithRemote("{\"firstPopupAtSession\": 5}",
                answers(ShouldShowStatus.DECLINED_SESSION_COUNT_TO_FIRST_POPUP, "game"));
        assertEquals(ShouldShowStatus.DECLINED_SESSION_COUNT_TO_FIRST_POPUP, laterSession.shouldShowStatus(TTP_INTERSTITIAL, "game"));
    }

    @Test
    public void purchaseGatesAndRvToInterTimer() throws Exception {
        // A purchase 60 s ago is inside the 10-minute absolute gate; one 3600 s ago, below, is
        // outside it.
        PopupMgr popups = startWithRemote("{\"absoluteTimeSinceLastPurchaseInMinutes\": 10, \"timeBetweenRvAndInterBySession\": {\"1\": 60}}",
                purchasedAgo(60, ShouldShowStatus.DECLINED_ABSOLUTE_TIME_SINCE_LAST_PURCHASE_IN_MINUTES));
        TTPPopupsMgrImpl impl = (TTPPopupsMgrImpl) popups;
        assertEquals(ShouldShowStatus.DECLINED_ABSOLUTE_TIME_SINCE_LAST_PURCHASE_IN_MINUTES, popups.shouldShowStatus(TTP_INTERSTITIAL, "game"));
        impl.reportPurchaseDate(TTPUtils.now() - 3600);
        assertEquals(ShouldShowStatus.SHOULD_SHOW, popups.shouldShowStatus(TTP_INTERSTITIAL, "game"));

        popups.onShow(TTP_RV, "shop", "max");
        popups.onClose(TTP_RV);
        // Right after a rewarded ad closes, the 60 s rewarded-to-interstitial gap for session 1
        // declines interstitials.
        assertEquals(ShouldShowStatus.DECLINED_TIME_BETWEEN_RV_AND_INTER, popups.shouldShowStatus(TTP_INTERSTITIAL, "game"));

        PopupMgr gameTimeGate = startWithRemote("{\"gameTimeSinceLastPurchaseInMinutes\": 30}",
                purchasedAgo(7200, ShouldShowStatus.DECLINED_GAME_TIME_SINCE_LAST_PURCHASE_IN_MINUTES));
        // The purchase was 2 h of clock time ago, yet the 30-minute game-time gate still declines,
        // so that gate does not go by clock time.
        assertEquals(ShouldShowStatus.DECLINED_GAME_TIME_SINCE_LAST_PURCHASE_IN_MINUTES, gameTimeGate.shouldShowStatus(TTP_INTERSTITIAL, "game"));
        // Purchase gates hold interstitials only; rewarded ads still show.
        assertEquals(ShouldShowStatus.SHOULD_SHOW, gameTimeGate.shouldShowStatus(TTP_RV, "game"));
    }

    @Test
    public void geoPicksItsCountryConfig() throws Exception {
        backend.saveData("geo", new JSONObject("{\"geoCode\": \"US\"}"));
        PopupMgr popups = startWithRemote(null, p -> true);
        // This waits until the geo config is applied, seen as interstitials turning declined.
        waitFor(5, () -> !popups.shouldShow(TTP_INTERSTITIAL));
        // the US entry asks for level 2 before the first popup
        assertEquals(ShouldShowStatus.DECLINED_LEVEL_TO_FIRST_POPUP, popups.shouldShowStatus(TTP_INTERSTITIAL, "game"));
        popups.setLevel(2);
        assertEquals(ShouldShowStatus.SHOULD_SHOW, popups.shouldShowStatus(TTP_INTERSTITIAL, "game"));
    }

    @Test
    public void aShownPopupPausesLoadedBannersAndItsTimeIsReported() throws Exception {
        TTPServiceManager manager = startAsUnity();
        // A banner must be showing first, so the popup has something to pause.
        assertTrue(waitFor(5, () -> manager.getBanners().show() && shownBanner() != null));
        PopupMgr popups = manager.getPopUpMgr();

        popups.onShow(TTP_INTERSTITIAL, "levelEnd", "max");
        popups.onDidShow(TTP_INTERSTITIAL);
        assertTrue(waitFor(5, () -> shownBanner() == null));
        // This keeps the popup up past one second; the event below reports the 1.1 s as adTime 1.
        Thread.sleep(1100);
        popups.onClose(TTP_INTERSTITIAL);
        assertTrue(waitFor(5, () -> shownBanner() != null));
        // The display-time event is logged after close, so it is polled for up to 5 s by its
        // placement.
        waitFor(5, () -> manager.getEventsFromLogFile("Firebase", "adDisplayTime").contains("levelEnd"));
        String event = manager.getEventsFromLogFile("Firebase", "adDisplayTime");
        assertTrue(event, event.contains("\"adTime\":1") && event.contains("\"adProvider\":\"max\""));
    }
}
