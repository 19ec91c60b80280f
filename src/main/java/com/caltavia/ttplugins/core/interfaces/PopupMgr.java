/*
 * Decides whether a full-screen display of a given TTPsourceType may go ahead, and receives the
 * stages of each display: requested, showing, shown, failed and closed. shouldShowStatus returns a
 * ShouldShowStatus naming the rule that allowed or declined it, while the boolean shouldShow
 * overloads give only the outcome. Listeners hear when every popup has closed.
 */
package com.caltavia.ttplugins.core.interfaces;

import com.caltavia.ttplugins.core.enums.TTPsourceType;

public interface PopupMgr {
    /**
     * Two values allow a display and the rest decline it; toString returns the readable reason,
     * for example "location is disabled" for DECLINED_DISABLED_LOCATION.
     */
    public static enum ShouldShowStatus {
        SHOULD_SHOW("should show"),
        SHOULD_SHOW_ECPM_THRESHOLD("should show ecpm threshold met"),
        DECLINED_DISABLED_LOCATION("location is disabled"),
        DECLINED_ALREADY_SHOWING("already showing something else"),
        DECLINED_SESSION_TIME_TO_FIRST_POPUP("session accumulate time is less than sessionTimeToFirstPopup"),
        DECLINED_TIME_BETWEEN_RV_AND_INTER("timePassSinceLastRVDisplay is less than timeBetweenRvAndInter"),
        DECLINED_SESSION_COUNT_TO_FIRST_POPUP("session count is less than firstPopupAtSession"),
        DECLINED_GAME_TIME_TO_FIRST_POPUP("game accumulate time is less than gameTimeToFirstPopup"),
        DECLINED_LEVEL_TO_FIRST_POPUP("current level is less than levelToFirstPopup"),
        DECLINED_TIME_BETWEEN_POPUPS("timePassSinceLastPopupDisplay is less than timeBetweenPopup"),
        DECLINED_ABSOLUTE_TIME_SINCE_LAST_PURCHASE_IN_MINUTES("minutesPassSinceLastStoredPurchase is less than absoluteTimeSinceLastPurchaseInMinutes"),
        DECLINED_GAME_TIME_SINCE_LAST_PURCHASE_IN_MINUTES("minutesPassSinceLastStoredPurchase is less than gameTimeSinceLastPurchaseInMinutes");

        private final String mText;
        private ShouldShowStatus(String text) {
            this.mText = text;
        }
        @Override
        public String toString() {
            return this.mText;
        }
    };

    boolean shouldSendRevenue();
    boolean shouldShow(TTPsourceType sourceType);
    /**
     * Takes an eCPM as well; SHOULD_SHOW_ECPM_THRESHOLD is the status whose text says an eCPM
     * threshold was met.
     */
    boolean shouldShow(TTPsourceType sourceType, double eCPM);

    void onShow(TTPsourceType sourceType);
    /**
     * This overload also carries the placement and ad unit id of the display.
     */
    void onShow(TTPsourceType sourceType, String placement, String AdUnitId);
    void onDidShow(TTPsourceType sourceType);
    void onShowFailed(TTPsourceType sourceType);
    void onClose(TTPsourceType sourceType);
    void onRequestShow(TTPsourceType sourceType);
    void addListener(Listener listener);
    void setLevel(int level);
    public interface Listener {
        void onAllPopupsClosed();
    }
    public ShouldShowStatus shouldShowStatus(TTPsourceType sourceType, String adapterName);
    void requestActionAsShow(TTPsourceType sourceType);
    void requestActionAsClose(TTPsourceType sourceType);
    boolean cacheAdsOnShow();
    ShouldShowStatus shouldShowStatus(TTPsourceType sourceType, String adapterName, double ecpm);
    boolean appOpenBackFromBackground();
    boolean interBackfillEnabled();
    boolean interBackfillMaxValueEnabled();
}
