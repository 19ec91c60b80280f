package com.caltavia.ttplugins.core.common

import org.json.JSONObject

/** The int under [key] (a number or a numeric string), or null when it is missing or not a number. */
fun JSONObject.getIntOrNull(key: String): Int? = opt(key)?.toString()?.toDoubleOrNull()?.toInt()

/** The object under [key] of [json], or an empty object when there is none. */
fun getObjectOrEmpty(json: JSONObject?, key: String): JSONObject = json?.optJSONObject(key) ?: JSONObject()
