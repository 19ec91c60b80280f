/*
 * Holds the current BannersConfig and rebuilds it from JSON. The banners JSON given to
 * setInternalConfigs is kept as a fallback for any keys that a later remote config leaves out.
 * parseConfig resolves each setting by checking the incoming JSON first, then that stored JSON,
 * then a default, and copies the result into config. Registered listeners receive the new config
 * after every parse and after a no-ads change, but not after the app id or cache directory is set.
 */
package com.caltavia.ttplugins.banners.utils

import android.util.Log
import com.caltavia.ttplugins.banners.utils.interfaces.BannerOptions
import org.json.JSONObject

internal class BannersConfigManager(): BannerOptions {
    /**
     * Only setInternalConfigs sets this; newRemoteConfig never replaces it, so remote values
     * override it key by key without discarding it.
     */
    private var remoteConfigJson: JSONObject? = null
    var config: BannersConfig = BannersConfig(
        30, false, null, false, false, null, false, false, "", ""
    )
    /**
     * Nothing checks for duplicates, so a listener added twice is called twice on each update.
     */
    private val listeners = mutableListOf<BannerReadyCallback>()

    private fun updateListeners() {
        Log.d("BannersConfigManager", "updateListeners:: with new config:: $config")
        listeners.forEach {
            it.onReady(config)
        }
    }

    /**
     * A new listener gets no call here; it first receives the config at the next update.
     */
    override fun addListener(newListener: BannerReadyCallback) {
        Log.d("BannersConfigManager", "addListener:: newListener of class ${newListener.javaClass.simpleName}")
        listeners.add(newListener)
    }

    override fun getBannersConfig(): BannersConfig = config

    fun setAppCacheDir(cacheDir: String) {
        Log.d("BannersConfigManager", "setAppCacheDir:: cacheDir = $cacheDir")
        config = config.copy(appCacheDir = cacheDir)
    }

    fun newRemoteConfig(newRemote: JSONObject?) {
        Log.d("BannersConfigManager", "newRemoteConfig:: newRemote = $newRemote")
        parseConfig(newRemote)
    }

    fun setInternalConfigs(bannersJsonConfig: JSONObject, globalConfig: JSONObject) {
        Log.d("BannersConfigManager", "setInternalConfigs:: bannersJsonConfig = $bannersJsonConfig, globalConfig = $globalConfig")
        // Only an orientation of exactly landscape sets this; any other value, or none, clears it.
        config = config.copy(isLandscape = globalConfig.optString("orientation", "") == "landscape")
        // This is stored before parsing, so during this parse the incoming JSON and the fallback
        // are the same object.
        remoteConfigJson = bannersJsonConfig
        parseConfig(bannersJsonConfig)
    }

    override fun setNoAdsPurchased(noAds: Boolean) {
        Log.d("BannersConfigManager", "noAdsPurchased:: noAds = $noAds")
        config = config.copy(noAds = noAds)
        updateListeners()
    }

    override fun setAppId(appId: String) {
        Log.d("BannersConfigManager", "setAppId:: appId = $appId")
        config = config.copy(appId = appId)
    }

    fun parseConfig(jsonConfig: JSONObject?) {
        Log.d("BannersConfigManager", "parseConfig:: jsonConfig = $jsonConfig")
        val tempAdDisplayTime: Int? = (
            if (jsonConfig?.has("adDisplayTime") == true) {
                jsonConfig.optInt("adDisplayTime")
            } else if (remoteConfigJson?.has("adDisplayTime") == true) {
                remoteConfigJson?.optInt("adDisplayTime")
            } else {
                null
            }
        )?.let {
            // Zero or negative times become null, so a remote 0 over an internal 30 gives null,
            // not 30.
            if (it <= 0) null else it
        }

        var tempKey = if (jsonConfig?.has("bannersAdMobKey") == true) {
            jsonConfig.optString("bannersAdMobKey")
        } else if (remoteConfigJson?.has("bannersAdMobKey") == true) {
            remoteConfigJson?.optString("bannersAdMobKey")
        } else {
            null
        }?.trim()

        // Ads are disabled when disableAds is true, the trimmed key is disable, or the key is
        // missing or blank; for example, a key made of spaces trims to empty, turns disable on and
        // clears the key.
        val tempDisable = if ((
                if (jsonConfig?.has("disableAds") == true) {
                    jsonConfig.optBoolean("disableAds")
                } else if (remoteConfigJson?.has("disableAds") == true) {
                    remoteConfigJson?.optBoolean("disableAds")
                } else {
                    false
                }) == true || tempKey.equals("disable") || tempKey.isNullOrEmpty()
        ) {
            tempKey = null
            true
        } else {
            false
        }

        val tempAlignToTop = (
                if (jsonConfig?.has("alignToTop") == true) {
                    jsonConfig.optBoolean("alignToTop")
                } else if (remoteConfigJson?.has("alignToTop") == true) {
                    remoteConfigJson?.optBoolean("alignToTop")
                } else {
                    false
                }) == true

        // The trailing elvis covers the nullable type of the stored-JSON branch.
        val tempHouseAdsServerDomain = if (jsonConfig?.has("houseAdsServerDomain") == true) {
            jsonConfig.optString("houseAdsServerDomain")
        } else if (remoteConfigJson?.has("houseAdsServerDomain") == true) {
            remoteConfigJson?.optString("houseAdsServerDomain")
        } else {
            "houseads.example"
        } ?: "houseads.example"

        // Unlike the other settings, this ignores the stored JSON and keeps the previous value
        // when the key is absent.
        val tempHouseAdsDisabled = if (jsonConfig?.has("houseAdsDisabled") == true) {
            jsonConfig.optBoolean("houseAdsDisabled", false)
        } else {
            config.houseAdsDisabled
        }

        config = config.copy(
            adDisplayTime = tempAdDisplayTime,
            disable = tempDisable,
            key = tempKey,
            alignToTop = tempAlignToTop,
            houseAdsServerDomain = tempHouseAdsServerDomain,
            houseAdsDisabled = tempHouseAdsDisabled
        )

        updateListeners()
    }
}
