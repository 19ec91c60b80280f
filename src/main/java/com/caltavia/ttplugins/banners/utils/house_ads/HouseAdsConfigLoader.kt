package com.caltavia.ttplugins.banners.utils.house_ads

import android.util.Log
import com.caltavia.ttplugins.core.common.TTPBreadCrumbs
import com.caltavia.ttplugins.core.common.TTPUtils
import com.caltavia.ttplugins.core.common.httpconnector.HttpConnector
import com.caltavia.ttplugins.core.common.httpconnector.TTPHttpConnectorFactory
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Loads the house ads configuration from the server, merges it into the local
 * [filesDir]/houseAds.json configuration and writes the result to [filesDir]/houseAds_new.json
 * when it differs.
 *
 * - [connectorFactory]: used to build the [HttpConnector] needed for HTTP calls and file downloads.
 * - [googleKey]: identifier appended to the request URL.
 * - [serverUrl]: base server URL.
 * - [filesDir]: absolute path to the directory holding the house ads files.
 * - [bundleFilter]: returns `true` if the given bundle ID is installed; stored as "installed".
 */
internal class HouseAdsConfigLoader(
    private val connectorFactory: TTPHttpConnectorFactory,
    private val googleKey: String,
    private val serverUrl: String,
    private val filesDir: String,
    private val bundleFilter: (String) -> Boolean
) {

    // Fetches the house ads JSON from the server; runs on the IO dispatcher and returns null on failure.
    private fun fetchHouseAdsJson(connector: HttpConnector, houseAdsUrl: String): JSONObject? {
        val bytes = connector.startDownload(houseAdsUrl)?.toByteArray()
        if (bytes == null) {
            Log.e("HouseAdsServerUtils", "fetchHouseAdsJson: failed to get config from $houseAdsUrl")
            return null
        }
        // Holds the raw text so the non-fatal report below can include what failed to parse; it
        // stays empty if the failure came before the text was built.
        var data = ""
        try {
            // The text is decoded from the bytes as UTF-8, so multi-byte characters come through
            // intact.
            data = String(bytes, Charsets.UTF_8)
            return JSONObject(data)
        } catch (e: JSONException) {
            Log.e("HouseAdsServerUtils", "fetchHouseAdsJson: failed to read config", e)
            TTPBreadCrumbs.reportNonFatalException(Exception("[fetchHouseAdsJson] $data", e))
            return null
        }
    }

    // Downloads the app thumbnails, keeps the apps whose thumbnail is available and stores the updated configuration.
    suspend fun loadHouseAdsConfigurationFromServer() {
        val connector = connectorFactory.createHttpConnector()
        val houseAdsUrl = "$serverUrl/houseads/google/$googleKey"
        // The blocking HTTP GET runs on the IO dispatcher; parsing the result and the thumbnail
        // downloads below stay on the caller's context.
        val response = withContext(Dispatchers.IO) {
            fetchHouseAdsJson(connector, houseAdsUrl)
        }
        if (response == null) return
        val apps = response.optJSONArray("apps")
        // -1 means the server sent no value, and the local timeToDisplay is then left untouched.
        val timeToDisplay = response.optInt("timeToDisplay", -1)
        if (apps == null) {
            Log.d(
                "HouseAdsServerUtils",
                "loadHouseAdsConfigurationFromServer:: failed to parse configuration house ads from server"
            )
            return
        }
        val houseAdsApps = JSONArray()
        try {
            val length = apps.length()
            for (i in 0 until length) {
                val appJson = apps.getJSONObject(i)
                val thumbnailUrl = appJson.getString("thumbnail")
                val thumbnailPath = appJson.getString("thumbnail")
                // An app whose thumbnail can't be fetched is dropped, so the config never lists an
                // ad without a local image.
                val isDownloaded = HouseAdsServerUtils.downloadThumbnail(connector, thumbnailPath, filesDir)
                if (isDownloaded) {
                    val bundleId = appJson.getString("bundleId")
                    val isInstalled = bundleFilter(bundleId)
                    houseAdsApps.put(HouseAdsServerUtils.buildHouseAdEntry(appJson, isInstalled, thumbnailUrl))
                }
            }
            // If every thumbnail failed, the local config is kept as it is rather than being given
            // an empty apps list.
            if (houseAdsApps.length() <= 0) {
                Log.d(
                    "HouseAdsServerUtils",
                    "loadHouseAdsConfigurationFromServer:: failed to download all images"
                )
                return
            }
        } catch (e: JSONException) {
            Log.e(
                "HouseAdsServerUtils",
                "loadHouseAdsConfigurationFromServer: failed to format house ads json",
                e
            )
            return
        }

        // Without a local houseAds.json there is nothing to merge into, so nothing is written.
        val localConfig = HouseAdsHelper.readFileAsJson(filesDir, "houseAds.json") ?: return
        try {
            // A deep copy made through a string round trip, taken before the edits below, so the
            // comparison sees the pre-merge state.
            val localConfigOriginal = JSONObject(localConfig.toString())
            localConfig.remove("apps")
            localConfig.put("apps", houseAdsApps)
            if (timeToDisplay != -1) {
                localConfig.remove("timeToDisplay")
                localConfig.put("timeToDisplay", timeToDisplay)
            }
            // houseAds_new.json is written only when the merge changed something, so an unchanged
            // server response leaves the disk alone.
            val isTheSame = TTPUtils.compareJsons(localConfigOriginal, localConfig)
            if (!isTheSame) {
                val file = File("$filesDir/houseAds_new.json")
                // The old file is removed first; if the write then fails, no stale
                // houseAds_new.json remains.
                file.delete()
                try {
                    file.writeText(localConfig.toString())
                } catch (e: IOException) {
                    Log.e(
                        "HouseAdsServerUtils",
                        "loadHouseAdsConfigurationFromServer: failed to write config file",
                        e
                    )
                    TTPBreadCrumbs.reportNonFatalException(e)
                }
            }
        } catch (e: JSONException) {
            Log.e(
                "HouseAdsServerUtils",
                "loadHouseAdsConfigurationFromServer: failed to format house ads json",
                e
            )
            return
        }
    }
}
