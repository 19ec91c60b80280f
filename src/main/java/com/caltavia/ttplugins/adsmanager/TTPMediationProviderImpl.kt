/*
 * Connects the plug-in to AppLovin's SDK. It selects the "max" mediation provider and initializes
 * it, timing the start under "MediationInit" and reporting success to the listener. It also
 * forwards the age restriction, test device ids and the disabled ad unit list to the SDK settings.
 * Every call looks up the SDK through the activity held by TTPAppInfo.
 */
package com.caltavia.ttplugins.adsmanager

import android.util.Log
import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.common.TTPAppInfo
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPMediationProvider
import com.caltavia.ttplugins.core.stopwatch.Stopwatch

/**
 * Starts AppLovin MAX and passes it the mobile ads settings.
 */
class TTPMediationProviderImpl(serviceMap: TTPServiceManager.ServiceMap) : TTPMediationProvider {
    /**
     * Looked up once at construction, so the service map must already hold TTPAppInfo.
     */
    private val mAppInfo: TTPAppInfo = serviceMap.getService(TTPAppInfo::class.java)

    /**
     * Fetched for each call from the current activity in the app info.
     */
    private fun sdk(): AppLovinSdk = AppLovinSdk.getInstance(mAppInfo.activity)

    override fun initializeMediation(listener: TTPMediationProvider.TTPMediationProviderListener) {
        Log.d(TAG, "initializeMediation:")
        val sdk = sdk()
        sdk.setMediationProvider("max")
        // Paired by name with the stop call in the init callback.
        Stopwatch.stopwatchInstance.start("MediationInit")
        sdk.initializeSdk { _ ->
            Log.d(TAG, "initializeMediation: MAX initialized")
            Stopwatch.stopwatchInstance.stop("MediationInit")
            // Called with true whatever configuration the SDK hands back.
            listener.onInit(true)
        }
    }

    override fun setMobileAsConfig(childDirected: Boolean, isUA: Boolean, testDevices: List<String>) {
        Log.d(TAG, "setMobileAsConfig: childDirected=$childDirected isUA=$isUA testDevices=${testDevices.size}")
        // Flags the user as age restricted when either childDirected or isUA is true.
        AppLovinPrivacySettings.setIsAgeRestrictedUser(childDirected || isUA, mAppInfo.activity)
        sdk().settings.setTestDeviceAdvertisingIds(testDevices)
    }

    override fun setDisableB2BAdUnits(adUnitIds: List<String>) {
        Log.d(TAG, "setDisableB2BAdUnits: ${adUnitIds.size} ad units")
        // Joins the ids with commas, so an empty list sends an empty string.
        sdk().settings.setExtraParameter("disable_b2b_ad_unit_ids", adUnitIds.joinToString(","))
    }

    companion object {
        private const val TAG = "TTPMediationProvider"
    }
}
