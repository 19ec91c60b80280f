/*
 * Maps each key of a JSON ad unit object to its number, defaulting to 0.0.
 */
package com.caltavia.ttplugins.adsmanager.adtypeimpls.rewardedVideo

import org.json.JSONObject

private fun buildEcpmMap(adUnitIds: JSONObject): Map<String, Double> =
    adUnitIds.keys().asSequence().associateWith { key ->
        adUnitIds.optDouble(key, 0.0)
    }
