/*
 * Fetches the house-ads configuration from the server for the owner's app. load() takes the app id
 * from the owner's config manager, then builds a HouseAdsConfigLoader from the owner's HTTP
 * factory, cache directory and Elephant's isLocalApp and runs it on the IO dispatcher.
 */
package com.caltavia.ttplugins.banners.integration

import android.util.Log
import com.caltavia.ttplugins.banners.utils.BannersConfigManager
import com.caltavia.ttplugins.banners.utils.house_ads.HouseAdsConfigLoader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LoadBannersFromServer(
    private val owner: HouseBannersSource,
    private val configKey: String
) {
    suspend fun load() {
        // The cast requires a BannersConfigManager; any other BannerOptions throws
        // ClassCastException.
        val appId = (owner.configManager as BannersConfigManager).config.appId
        Log.d("HouseAdsServerUtils", "loadHouseAdsConfigurationFromServer::")
        // The load runs on the IO dispatcher, and load() suspends until it returns.
        withContext(Dispatchers.IO) {
            HouseAdsConfigLoader(
                owner.httpConnectorFactory,
                appId,
                configKey,
                owner.cacheDir,
                owner.elephant::isLocalApp
            ).loadHouseAdsConfigurationFromServer()
        }
    }
}
