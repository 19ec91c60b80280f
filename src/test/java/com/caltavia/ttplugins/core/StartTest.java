package com.caltavia.ttplugins.core;

import com.caltavia.ttplugins.analytics.AnalyticsTestSupport;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** Unity's start: the player activity runs, then C# calls setup() on the singleton. */
    public static TTPServiceManager startAsUnity() throws Exception {
        Field field = TTPCommunicationInterface.class.getDeclaredField("mServiceManager");
        field.setAccessible(true);
        field.set(TTPCommunicationInterface.getInstance(), null);
        UnityPlayer.messages.clear();
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        TTPCommunicationInterface.getInstance().setup();
        return TTPCommunicationInterface.getInstance().getServiceManager();
    }

    @Test
    public void setupLoadsTheModulesAndTellsUnity() throws Exception {
        AnalyticsTestSupport.startAsUnity();
        assertTrue(UnityPlayer.messages.contains("PsdkEventSystem.OnNativeAndroidResume()"));
        String packageInfo = TTPCommunicationInterface.getInstance().getPackageInfo();
        for (String module : new String[] {"TTPServiceManager", "TTPAnalytics", "TTPPrivacySettings", "TTPAdsManagerImpl",
                "TTPAdProviderImpl", "TTPBannerImpl", "TTPInterstitialImpl", "TTPRewardedAdsServiceImpl", "TTPPopupsMgrImpl"}) {
            assertTrue(module, packageInfo.contains("Service -  " + module + ","));
        }
        AnalyticsTestSupport.waitFor("ttplugins_initialized", () -> AnalyticsTestSupport.firebaseEvent("ttplugins_initialized") != null);
    }
}
