/*
 * Splits one feature's JSON into an optional "metadata" object and a "parameters" object, which
 * also takes every other top-level key. isSticky is true only when metadata holds a true "Sticky"
 * value.
 */
package com.caltavia.ttplugins.analyticsagents.firebase.models

import android.util.Log
import org.json.JSONObject

class FeatureConfig(
    featureName: String,
    newConfig: JSONObject,
) {

    val featureName: String
    val metadata: JSONObject?
    val parameters: JSONObject

    init {
        this.featureName = featureName
        Log.d("FeatureConfig", "setConfig: featureName: $featureName")
        metadata = newConfig.optJSONObject("metadata")
        parameters = newConfig.optJSONObject("parameters") ?: JSONObject()
        newConfig.keys().forEach {
            if (it != "metadata" && it != "parameters") {
                // A top-level key overwrites a parameter of the same name:
                // {"parameters":{"a":1},"a":2} gives a=2.
                runCatching { parameters.put(it, newConfig.opt(it)) }
            }
        }
    }

    fun isSticky(): Boolean {
        return if (metadata?.has("Sticky") != true) {
            return false
        } else metadata?.optBoolean("Sticky") == true
    }
}
