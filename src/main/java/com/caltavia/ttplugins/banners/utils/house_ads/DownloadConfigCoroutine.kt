/*
 * Downloads the house ads configuration through the given HttpConnector and parses the text as a
 * JSONObject. When the download yields null or the text is not valid JSON, it logs and returns
 * null.
 */
package com.caltavia.ttplugins.banners.utils.house_ads

import android.util.Log
import com.caltavia.ttplugins.core.common.httpconnector.HttpConnector
import org.json.JSONException
import org.json.JSONObject

/**
 * Downloads the house ads configuration and parses it as JSON.
 */
internal suspend fun downloadConfig(
    httpConnector: HttpConnector,
    configUrl: StringBuilder
): JSONObject? {
    // The StringBuilder is turned into a string only here, so any later change to it does not
    // affect this request.
    val json = httpConnector.startDownload(configUrl.toString()) ?: run {
        Log.e("HouseAdsServerUtils", "downloadConfig: failed to download house ads configuration from server, url:$configUrl")
        return null
    }

    return try {
        JSONObject(json)
    } catch (e: JSONException) {
        Log.e("HouseAdsServerUtils", "downloadConfig: failed to parse json", e)
        null
    } ?: run {
        Log.e("HouseAdsServerUtils", "downloadConfig: failed to parse house ads configuration "
                +
                "from server")
        return null
    }
}
