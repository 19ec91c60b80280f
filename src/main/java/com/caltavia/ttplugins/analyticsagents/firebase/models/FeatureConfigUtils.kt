package com.caltavia.ttplugins.analyticsagents.firebase.models

import org.json.JSONObject

object FeatureConfigUtils {
/**
 * Merges the parameters of all features into one JSON object.
 */
fun mergeParameters(features: List<FeatureConfig>): JSONObject {
    val sharedParams = features.map { remoteConfigResult ->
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
 * Mutates and returns target; values from other overwrite existing keys, and a null other
 * leaves it unchanged.
 */
fun mergeInto(target: JSONObject, other: JSONObject?): JSONObject {
    other?.keys()?.forEach { key ->
        target.put(key, other.get(key))
    }
    return target
}
}
