package com.caltavia.ttplugins.analyticsagents.firebase

import com.caltavia.ttplugins.analyticsagents.firebase.models.FeatureConfig
import com.caltavia.ttplugins.analyticsagents.firebase.models.FeatureConfigUtils
import org.json.JSONObject

/** The clik features: every "clikConfig*" key whose value is an object, in key order. */
fun JSONObject.createClikConfig(): List<FeatureConfig> =
    keys().asSequence()
        .filter { it.startsWith(RemoteConfigDataManager.CLIK_CONFIG_PREFIX) }
        .mapNotNull { key -> optJSONObject(key)?.let { FeatureConfig(key, it) } }
        .toList()

/** The "gameConfig" feature, or null when the config has none. */
fun JSONObject.createGameConfig(): FeatureConfig? =
    optJSONObject(RemoteConfigDataManager.GAME_CONFIG)?.let { FeatureConfig(RemoteConfigDataManager.GAME_CONFIG, it) }

/**
 * The flat keys (neither a feature nor a file config) as one "miscConfig" feature, leaving out keys that
 * the clik or game parameters already hold; null when no flat key is left.
 */
fun JSONObject.createMiscConfig(clikParams: List<FeatureConfig>?, gameParams: FeatureConfig?): FeatureConfig? {
    // Merged once up front. A null list excludes no key on the clik side.
    val clikValues = clikParams?.let { FeatureConfigUtils.mergeParameters(it) }
    val parameters = JSONObject()
    keys().forEach { key ->
        val isFeature = key.startsWith(RemoteConfigDataManager.CLIK_CONFIG_PREFIX) || key == RemoteConfigDataManager.GAME_CONFIG ||
            key.startsWith(RemoteConfigDataManager.KEY_FILE_CONFIG_PREFIX)
        // "!= true" counts a missing source (null) as not holding the key.
        if (!isFeature && clikValues?.has(key) != true && gameParams?.parameters?.has(key) != true) {
            // Copied as is, so a nested object under a flat key stays nested. Example:
            // {"a":1,"b":2,"clikConfigX":{…}} with clik parameters holding "b" gives {"a":1}.
            parameters.put(key, get(key))
        }
    }
    if (parameters.length() == 0) return null
    // Wrapped under "parameters", the same shape as the feature objects in the config.
    return FeatureConfig("miscConfig", JSONObject().put("parameters", parameters))
}
