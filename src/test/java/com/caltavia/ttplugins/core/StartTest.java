/*
 * Starts the plugin as Unity would and checks what the start produces: Unity gets the native
 * resume message, the package info lists each of nine modules with its own version, and Firebase
 * logs ttplugins_initialized.
 */
package com.caltavia.ttplugins.core;

import com.caltavia.ttplugins.analytics.AnalyticsTestSupport;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.caltavia.ttplugins.Harness.*;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void setupLoadsTheModulesAndTellsUnity() throws Exception {
        startAsUnity();
        assertTrue(UnityPlayer.messages.contains("PsdkEventSystem.OnNativeAndroidResume()"));
        String packageInfo = TTPCommunicationInterface.getInstance().getPackageInfo();
        for (String module : new String[] {"TTPServiceManager", "TTPAnalytics", "TTPPrivacySettings", "TTPAdsManagerImpl",
                "TTPAdProviderImpl", "TTPBannerImpl", "TTPInterstitialImpl", "TTPRewardedAdsServiceImpl", "TTPPopupsMgrImpl"}) {
            // Matching is by substring, so module order in the package info does not matter; note
            // the two spaces after the dash in the expected form.
            assertTrue(module, packageInfo.contains("Service -  " + module + ","));
        }
        // each version is the module's own, not the name of its build constant
        assertFalse(packageInfo, packageInfo.contains("BuildConfig"));
        // The initialized event may arrive after the start returns, so this polls for up to 10
        // seconds instead of reading it once.
        assertTrue(waitFor(10, () -> AnalyticsTestSupport.firebaseEvent("ttplugins_initialized") != null));
    }
}
