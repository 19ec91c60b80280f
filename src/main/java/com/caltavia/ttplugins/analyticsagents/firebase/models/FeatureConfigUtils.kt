package com.caltavia.ttplugins.analyticsagents.firebase.models

import org.json.JSONObject

/**
 * Merges the parameters of all features into one JSON object.
 */
fun List<FeatureConfig>.mergeParameters(): JSONObject {
    val sharedParams = this.map { remoteConfigResult ->
        remoteConfigResult.parameters
    }

    val productParams = JSONObject()
    // Later features win on duplicate keys, so list order decides precedence.
    sharedParams.forEach { params ->
        params.keys().forEach { key ->
            productParams.put(key, params.get(key))
        }
    }

    // Both branches give an empty object when no feature has parameters.
    return if (productParams.length() > 0) productParams else JSONObject()
}

/**
 * Mutates and returns the receiver; values from other overwrite existing keys, and a null other
 * leaves it unchanged.
 */
fun JSONObject.mergeInto(other: JSONObject?): JSONObject {
    other?.keys()?.forEach { key ->
        this.put(key, other.get(key))
    }
    return this
}
