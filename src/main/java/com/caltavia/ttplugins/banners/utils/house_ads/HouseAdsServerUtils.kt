package com.caltavia.ttplugins.banners.utils.house_ads

import android.util.Log
import com.caltavia.ttplugins.core.common.httpconnector.HttpConnector
import java.io.File
import org.json.JSONObject

/**
 * Stateless helpers for processing a raw server house-ads response:
 * building app entries and downloading thumbnail images.
 */
object HouseAdsServerUtils {

    /**
     * Maps a raw server app-entry [JSONObject] to the shape used by the house-ads
     * config file, copying bundleId, appUrl, applicationId, applicationName and, when present,
     * impressionUrl, store and applicationText, and recording whether the ad's bundle is installed
     * on the device.
     *
     * @param appJson       Raw JSON object from the server's `apps` array.
     * @param isBundleInstalled Whether the target bundle is present on this device.
     * @param thumbnailUrl  Server URL of the thumbnail; only the filename is stored.
     */
    fun buildHouseAdEntry(appJson: JSONObject, isBundleInstalled: Boolean, thumbnailUrl: String): JSONObject {
        val entry = JSONObject()
        entry.put("bundleId", appJson.getString("bundleId"))
        entry.put("installed", isBundleInstalled)
        // Store only the filename
        val lastSlash = thumbnailUrl.lastIndexOf('/')
        entry.put("thumbnail", thumbnailUrl.substring(lastSlash + 1))
        entry.put("appUrl", appJson.getString("appUrl"))
        entry.put("applicationId", appJson.getString("applicationId"))
        entry.put("applicationName", appJson.getString("applicationName"))
        // Optional fields are copied only when present, so getString on them never throws for an
        // absent key. The required fields above throw JSONException when missing.
        if (appJson.has("impressionUrl")) {
            entry.put("impressionUrl", appJson.getString("impressionUrl"))
        }
        if (appJson.has("store")) {
            entry.put("store", appJson.getString("store"))
        }
        if (appJson.has("applicationText")) {
            entry.put("applicationText", appJson.getString("applicationText"))
        }
        return entry
    }

    /**
     * Downloads the thumbnail image at [thumbnailUrl] into [filesDir], skipping
     * the download if the file already exists on disk.
     *
     * @return `true` if the file is present locally after this call, `false` on failure.
     */
    fun downloadThumbnail(connector: HttpConnector, thumbnailUrl: String, filesDir: String): Boolean {
        // The local name is the last path segment, the same one buildHouseAdEntry stores, so the
        // existence check here matches the saved entry.
        val lastSlash = thumbnailUrl.lastIndexOf('/')
        val thumbnailName = thumbnailUrl.substring(lastSlash + 1)
        val file = File("$filesDir/$thumbnailName")
        // An existing file counts as present, so a changed image behind the same filename is never
        // fetched again.
        if (file.exists()) return true
        // Only the directory is passed; the connector decides the saved filename, and the check
        // above assumes it matches the URL's last segment.
        val res = connector.startDownload(thumbnailUrl, "$filesDir")
        if (!res) {
            Log.e("HouseAdsServerUtils", "downloadConfig: failed to download thumbnail $thumbnailUrl")
            return false
        }
        return true
    }
}
