/*
 * Adapts a mediation TTPBannersAdProvider to BannersSource. Construction registers this object
 * with the config manager and with the provider, and applies the ad key and display time when a
 * key exists. activate and deactivate start and stop the provider's requesting, view and size come
 * straight from the provider, and the provider's load results and ILRD data are forwarded to the
 * control-layer listener. destroy, pause, resume and requestBanners do nothing here.
 */
package com.caltavia.ttplugins.banners.integration

import android.util.Log
import android.util.Size
import android.view.View
import com.caltavia.ttplugins.banners.integration.interfaces.BannersSource
import com.caltavia.ttplugins.banners.utils.BannerReadyCallback
import com.caltavia.ttplugins.banners.utils.BannersConfig
import com.caltavia.ttplugins.banners.utils.BannersConfigManager
import com.caltavia.ttplugins.banners.utils.interfaces.BannerOptions
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdProvider
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPBannersAdProvider
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPBannersEventsListener
import org.json.JSONObject

class RealBannersSource(
    adProvider: TTPAdProvider,
    configManager: BannerOptions,
    private val listener: com.caltavia.ttplugins.banners.control.RealBannersSource
): BannersSource, TTPBannersEventsListener, BannerReadyCallback {

    /**
     * Fetched once, so every later call goes to the same provider object.
     */
    private val bannersAdProvider: TTPBannersAdProvider = adProvider.getBannersAdProvider()

    init {
        // Requires a BannersConfigManager; any other BannerOptions throws ClassCastException.
        val manager = configManager as BannersConfigManager
        manager.addListener(this)
        val config = manager.config
        // With a null key no request parameters are set yet; onReady applies them when a config
        // with a key arrives.
        config.key?.let {
            bannersAdProvider.setAdRequestParameters(it, config.adDisplayTime)
        }
        bannersAdProvider.setListener(this)
    }

    override fun getView(): View? {
        return bannersAdProvider.getAdView()
    }

    override fun getSize(): Size {
        return bannersAdProvider.getAdaptiveBannerSize()
    }

    override fun destroy() {
    }

    override fun pause() {
    }

    override fun resume() {
    }

    override fun activate() {
        bannersAdProvider.startRequesting()
    }

    override fun deactivate() {
        bannersAdProvider.stopRequesting()
    }

    override fun requestBanners() {
    }

    /**
     * A config with a null key leaves the parameters already set on the provider in place.
     */
    override fun onReady(newConfig: BannersConfig) {
        Log.d("RealBannersSource", "onConfigUpdate:: newConfig = $newConfig")
        newConfig.key?.let {
            bannersAdProvider.setAdRequestParameters(it, newConfig.adDisplayTime)
        }
    }

    override fun onAdFailedToLoad(error: String) {
        Log.d("RealBannersSource", "onAdFailedToLoad:: error = $error")
        // Failures map to false and loads to true on the same listener method.
        listener.onRealBannersLoaded(false)
    }

    override fun onAdLoaded() {
        Log.d("RealBannersSource", "onAdLoaded::")
        listener.onRealBannersLoaded(true)
    }

    override fun onILRD(ilrdParams: JSONObject?) {
        Log.d("RealBannersSource", "onILRD:: ilrdParams = $ilrdParams")
        listener.onRealIlrd(ilrdParams)
    }
}
