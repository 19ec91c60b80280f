package com.caltavia.ttplugins.interstitials;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.applovin.mediation.ads.MaxStandIn;
import com.caltavia.ttplugins.core.TTPCommunicationInterface;
import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.interfaces.PopupMgr;
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdProvider;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** The start as Unity does it, and what the ad tests read back (messages, the service map). */
public final class AdsTestStart {
    /** Unity's activity of the last start. */
    public static ActivityController<UnityPlayerActivity> activity;

    private AdsTestStart() {
    }

    /**
     * Fresh start: Unity's activity, then setup(); returns the service manager. Loads of the
     * given ad units fail (no fill).
     */
    public static TTPServiceManager start(String... failingAdUnits) throws Exception {
        Field field = TTPCommunicationInterface.class.getDeclaredField("mServiceManager");
        field.setAccessible(true);
        field.set(TTPCommunicationInterface.getInstance(), null);
        UnityPlayer.messages.clear();
        MaxStandIn.reset();
        for (String adUnit : failingAdUnits) {
            MaxStandIn.failAdUnit(adUnit, "no fill");
        }
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        TTPCommunicationInterface.getInstance().setup();
        TTPServiceManager manager = TTPCommunicationInterface.getInstance().getServiceManager();
        // Mediation starts once consent and remote config have answered (background threads).
        TTPAdProvider adProvider = (TTPAdProvider) services(manager).get(TTPAdProvider.class);
        long end = System.nanoTime() + 15_000_000_000L;
        do {
            idle();
            Thread.sleep(20);
        } while (adProvider != null && !adProvider.isMediationInitiated() && System.nanoTime() < end);
        idle();
        return manager;
    }

    public static void idle() {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The messages sent to Unity, as "Method(payload)", in order, whose method has a prefix given. */
    public static List<String> sent(String... prefixes) {
        return sentSince(0, prefixes);
    }

    /** As sent(), counting only from message number {@code from} (UnityPlayer.messages.size() earlier). */
    public static List<String> sentSince(int from, String... prefixes) {
        List<String> result = new ArrayList<>();
        List<String> all = UnityPlayer.messages;
        for (String line : all.subList(from, all.size())) {
            String call = line.substring(line.indexOf('.') + 1);
            for (String prefix : prefixes) {
                if (call.startsWith(prefix)) {
                    result.add(call);
                    break;
                }
            }
        }
        return result;
    }

    /** A copy of the running service map, for building a module on other services' answers. */
    @SuppressWarnings("unchecked")
    public static HashMap<Class<?>, Object> services(TTPServiceManager manager) throws Exception {
        Field mapField = TTPServiceManager.class.getDeclaredField("mServiceMap");
        mapField.setAccessible(true);
        TTPServiceManager.ServiceMap map = (TTPServiceManager.ServiceMap) mapField.get(manager);
        Field inner = TTPServiceManager.ServiceMap.class.getDeclaredField("mServiceMap");
        inner.setAccessible(true);
        return new HashMap<>((HashMap<Class<?>, Object>) inner.get(map));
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
                            return args[1] != null && args[1].equals(disabledLocation)
                                    ? PopupMgr.ShouldShowStatus.DECLINED_DISABLED_LOCATION
                                    : PopupMgr.ShouldShowStatus.SHOULD_SHOW;
                        case "shouldShow":
                        case "shouldSendRevenue":
                            return true;
                        case "hashCode":
                            return System.identityHashCode(proxy);
                        case "equals":
                            return proxy == args[0];
                        default:
                            return method.getReturnType() == boolean.class ? false : null;
                    }
                });
    }
}
