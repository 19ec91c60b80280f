package com.caltavia.ttplugins.interstitials;

import static com.caltavia.ttplugins.Harness.*;

import com.applovin.mediation.ads.MaxStandIn;
import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.interfaces.PopupMgr;
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdProvider;

import java.lang.reflect.Proxy;

/** The start of the ad tests, and the popup manager they set up. */
public final class AdsTestStart {
    private AdsTestStart() {
    }

    /** The start, then up to 15 s for mediation to start; loads of the given ad units fail (no fill). */
    public static TTPServiceManager start(String... failingAdUnits) throws Exception {
        // Mediation state is static; reset so failures set by an earlier test do not carry over.
        MaxStandIn.reset();
        for (String adUnit : failingAdUnits) {
            // Set before the start, so the very first load of these units already fails.
            MaxStandIn.failAdUnit(adUnit, "no fill");
        }
        TTPServiceManager manager = startAsUnity();
        // Mediation starts once consent and remote config have answered (background threads).
        TTPAdProvider adProvider = (TTPAdProvider) manager.getService(TTPAdProvider.class);
        // A null provider means there is nothing to wait for; on a timeout the start goes on
        // anyway.
        waitFor(15, () -> adProvider == null || adProvider.isMediationInitiated());
        // Runs the main-looper tasks that mediation start posted.
        idle();
        return manager;
    }

    /**
     * The popup manager's answers as a test input: every show allowed except at a disabled
     * location, with the given backfill flags.
     */
    public static PopupMgr popupMgr(boolean backfill, boolean maxValue, String disabledLocation) {
        return (PopupMgr) Proxy.newProxyInstance(PopupMgr.class.getClassLoader(), new Class<?>[]{PopupMgr.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "interBackfillEnabled":
                            return backfill;
                        case "interBackfillMaxValueEnabled":
                            return maxValue;
                        case "shouldShowStatus":
                            // The second argument is the location; a null location never matches,
                            // so it is shown.
                            return args[1] != null && args[1].equals(disabledLocation)
                                    ? PopupMgr.ShouldShowStatus.DECLINED_DISABLED_LOCATION
                                    : PopupMgr.ShouldShowStatus.SHOULD_SHOW;
                        case "shouldShow":
                        case "shouldSendRevenue":
                            return true;
                        case "hashCode":
                            // Identity hash and equality keep the proxy usable as a key or in
                            // sets.
                            return System.identityHashCode(proxy);
                        case "equals":
                            return proxy == args[0];
                        default:
                            // Boolean methods get false, since a null returned for a primitive
                            // boolean would throw.
                            return method.getReturnType() == boolean.class ? false : null;
                    }
                });
    }
}
