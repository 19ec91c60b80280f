/*
 * Builds the native-ad part of a bid request for AdMob signals as a JSON object. getRTBJson takes
 * the asset list from createAssets and the tracker list from createEventTrackers, and
 * buildRequestJson turns them into a string stored under "request". It then adds a version and an
 * api array. No state is kept between calls, so every call rebuilds all assets and trackers.
 */
package com.pubmatic.sdk.openwrap.core.signal.admob

import com.pubmatic.sdk.common.POBInstanceProvider
import com.pubmatic.sdk.openwrap.core.POBNative
import com.pubmatic.sdk.openwrap.core.POBRequest
import com.pubmatic.sdk.openwrap.core.nativead.POBCoreNativeRequestAsset
import com.pubmatic.sdk.openwrap.core.nativead.POBCoreNativeRequestDataAsset
import com.pubmatic.sdk.openwrap.core.nativead.POBCoreNativeRequestEventTracker
import com.pubmatic.sdk.openwrap.core.nativead.POBCoreNativeRequestImageAsset
import com.pubmatic.sdk.openwrap.core.nativead.POBCoreNativeRequestTitleAsset
import com.pubmatic.sdk.openwrap.core.nativead.POBNativeDataAssetType
import com.pubmatic.sdk.openwrap.core.nativead.POBNativeEventTrackingMethod
import com.pubmatic.sdk.openwrap.core.nativead.POBNativeEventType
import com.pubmatic.sdk.openwrap.core.nativead.POBNativeImageAssetType
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Builds the native ad request JSON used for AdMob signals.
 */
internal class POBAdMobNative : POBNative {
    /**
     * This method returns an instance of JSON containing the native request, its version and the supported APIs.
     *
     * @return JSONObject
     */
    @Throws(JSONException::class)
    override fun getRTBJson(): JSONObject {
        // The nested request is stored as a JSON string, not an object, so it appears escaped
        // inside the outer JSON; the outer "ver" and the inner "ver" are each set to 1.2 on their
        // own.
        val json = JSONObject().apply {
            put("request", buildRequestJson(createAssets(), createEventTrackers()))
            put("ver", "1.2")
        }

        // A set keeps the OMSDK value from being added twice; when the measurement provider lookup
        // returns null, the "api" array is still sent, but empty.
        val apiSet = HashSet<Any>()
        POBInstanceProvider.getSdkConfig().getMeasurementProvider("com.pubmatic.sdk.omsdk.POBNativeMeasurement")?.let {
            apiSet.add(POBRequest.API.OMSDK.value)
        }

        json.put("api", JSONArray(apiSet))

        return json
    }

    @Throws(JSONException::class)
    private fun buildRequestJson(assetList: List<POBCoreNativeRequestAsset>, eventTrackers: List<POBCoreNativeRequestEventTracker>): String {
        // Assets are written in list order, not sorted by id, so the array holds ids 1, 5, 3, 2,
        // 4, 6, 7, 8 in that order.
        val json = JSONObject().apply {
            val assetsArray = JSONArray()

            assetList.forEach { asset ->
                assetsArray.put(asset.getRTBJSON())
            }

            put("assets", assetsArray)
            put("ver", "1.2")

            // The "eventtrackers" key is left out when the list is empty; createEventTrackers
            // always returns one tracker, so the key is written on every call from getRTBJson.
            if (eventTrackers.isNotEmpty()) {
                val trackersArray = JSONArray()

                eventTrackers.forEach { tracker ->
                    trackersArray.put(tracker.getRTBJSON())
                }

                put("eventtrackers", trackersArray)
            }
        }

        // Returned as text so that getRTBJson stores the request as a string value under
        // "request".
        return json.toString()
    }

    /**
     * This method returns following assets in the list to be included in the final Bid Request:
     *  - Header (id = 1)
     *  - Image (id = 5)
     *  - Description (id = 3)
     *  - Icon (id = 2)
     *  - CTA (id = 4)
     *  - Rating (id = 6)
     *  - Price (id = 7)
     *  - Sponsored By (id = 8)
     *
     *  @return List<POBCoreNativeRequestAsset>
     */
    private fun createAssets(): List<POBCoreNativeRequestAsset> {
        val assetsList = mutableListOf<POBCoreNativeRequestAsset>()

        assetsList.add(
            POBCoreNativeRequestTitleAsset(
                1,
                true,
                25
            )
        )

        assetsList.add(
            POBCoreNativeRequestImageAsset(
                5,
                true,
                POBNativeImageAssetType.MAIN,
                284,
                144
            )
        )

        // Length is set after construction because the constructor takes only the id, the required
        // flag and the type; this description asset gets length 90.
        assetsList.add(
            POBCoreNativeRequestDataAsset(
                3,
                true,
                POBNativeDataAssetType.DESCRIPTION
            ).apply {
                length = 90
            }
        )

        assetsList.add(
            POBCoreNativeRequestImageAsset(
                2,
                false,
                POBNativeImageAssetType.ICON,
                50,
                50
            )
        )

        assetsList.add(
            POBCoreNativeRequestDataAsset(
                4,
                true,
                POBNativeDataAssetType.CTA_TEXT
            ).apply {
                length = 15
            }
        )

        // Rating is the only data asset with no length set, so it keeps whatever default
        // POBCoreNativeRequestDataAsset holds.
        assetsList.add(
            POBCoreNativeRequestDataAsset(
                6,
                false,
                POBNativeDataAssetType.RATING
            )
        )

        assetsList.add(
            POBCoreNativeRequestDataAsset(
                7,
                false,
                POBNativeDataAssetType.PRICE
            ).apply {
                length = 15
            }
        )

        assetsList.add(
            POBCoreNativeRequestDataAsset(
                8,
                false,
                POBNativeDataAssetType.SPONSORED
            ).apply {
                length = 25
            }
        )

        return assetsList
    }

    /**
     * Returns a new list with one impression tracker that allows both image and JavaScript
     * tracking methods.
     */
    private fun createEventTrackers(): List<POBCoreNativeRequestEventTracker> {
        val trackingMethodList = mutableListOf<POBNativeEventTrackingMethod>()
        trackingMethodList.add(POBNativeEventTrackingMethod.IMAGE)
        trackingMethodList.add(POBNativeEventTrackingMethod.JAVASCRIPT)

        val eventTracker = POBCoreNativeRequestEventTracker(POBNativeEventType.IMPRESSION, trackingMethodList)

        val eventTrackers = mutableListOf<POBCoreNativeRequestEventTracker>()
        eventTrackers.add(eventTracker)

        return eventTrackers
    }
}
