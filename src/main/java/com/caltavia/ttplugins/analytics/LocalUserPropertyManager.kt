/*
 * Stores string user properties in a private SharedPreferences file, with one shared instance per
 * process. Callers write through setUserProperty and read everything back as a new map.
 */
package com.caltavia.ttplugins.analytics

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

class LocalUserPropertyManager private constructor(context: Context) {

    private val sharedPreferences: SharedPreferences =
        context.getSharedPreferences("LocalUserProperties", Context.MODE_PRIVATE)
 
    /**
     * Builds a new map on each call and copies only String entries. Any other stored type is
     * logged and skipped, so an empty file gives an empty map.
     */
    fun getAllUserProperties(): HashMap<String, String> {
        val props = HashMap<String, String>()
        val map = sharedPreferences.all
        for ((key, rawValue) in map) {
            if (rawValue is String) {
                props[key] = rawValue
            } else {
                Log.w(
                    TAG,
                    "User properties should not have non string values key:$key value:$rawValue"
                )
            }
        }
        return props
    }

    fun setUserProperty(key: String, value: String) {
        Log.v(TAG, "saving local user property $key:$value")
        val editor: SharedPreferences.Editor = sharedPreferences.edit()
        editor.putString(key, value)
        // apply updates the in-memory preferences at once and writes to disk in the background. An
        // existing key is overwritten.
        editor.apply()
    }

    companion object {
        private const val TAG = "LocalUserPropertyManager"

        @Volatile
        private var mInstance: LocalUserPropertyManager? = null

        fun getInstance(context: Context): LocalUserPropertyManager {
            // Double-checked locking: the volatile field lets later calls skip the lock, and the
            // inner null check stops two threads from building two instances. Only the first
            // caller's context is used.
            return mInstance ?: synchronized(this) {
                mInstance ?: LocalUserPropertyManager(context).also { mInstance = it }
            }
        }
    }
}
