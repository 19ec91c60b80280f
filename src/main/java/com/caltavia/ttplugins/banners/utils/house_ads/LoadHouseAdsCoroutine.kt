/*
 * Brings the installed flag of each app in the cached house ads JSON up to date by asking
 * installedApps about its bundleId. The result is written to houseAds.json only when some flag
 * changed.
 */
package com.caltavia.ttplugins.banners.utils.house_ads

import com.caltavia.ttplugins.banners.integration.InstalledAppsCheckReference
import java.io.File
import kotlin.io.deleteRecursively
import kotlin.io.writeText

internal suspend fun loadHouseAds(cacheDir: String, installedApps: InstalledAppsCheckReference) {
    val newJson = HouseAdsHelper.readFileAsJson(cacheDir, "houseAds_new.json")
    // houseAds_new.json is used when readable, but the result is written to houseAds.json and the
    // new file is left as it was.
    val json = newJson ?: HouseAdsHelper.readFileAsJson(cacheDir, "houseAds.json") ?: return
    if (!json.has("apps")) return

    val apps = json.getJSONArray("apps")
    var jsonChanged = false
    for (i in 0 until apps.length()) {
        val app = apps.getJSONObject(i)
        // getString throws when an app has no bundleId, which stops the whole update before
        // anything is written.
        val bundleId = app.getString("bundleId")
        val isInstalled = installedApps(bundleId)
        // optBoolean returns false for a missing key, so the has check is what adds the flag for
        // apps that are not installed.
        if (isInstalled != app.optBoolean("installed") || !app.has("installed")) {
            app.put("installed", isInstalled)
            jsonChanged = true
        }
    }
    if (jsonChanged) {
        File("$cacheDir/houseAds.json").deleteRecursively()
        File("$cacheDir/houseAds.json").writeText(json.toString())
    }
}
