/*
 * Keeps a comma-separated log of error numbers in private SharedPreferences through one
 * process-wide instance. setContext must run first, because every read and write goes through the
 * prefs getter, and that getter throws IllegalStateException until a context is stored. All three
 * operations share one lock.
 */
package com.caltavia.ttplugins.core.common

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.core.content.edit

class TTPErrorCenter private constructor() {

    companion object {
        internal const val PREFS_NAME = "ttplugins_error_center"
        internal const val KEY_TTP_ERROR_CODES = "ttpErrorCodes"
        private const val TAG = "TTPErrorCenter"

        @Volatile
        private var instance: TTPErrorCenter? = null

        fun sharedInstance(): TTPErrorCenter {
            // The volatile read skips the lock once the instance exists. The second check inside
            // synchronized stops two racing threads from each creating an instance.
            return instance ?: synchronized(this) {
                instance ?: TTPErrorCenter().also { instance = it }
            }
        }
    }

    private var appContext: Context? = null

    /** Stores the application context used for persistence. Call once before recording. */
    fun setContext(context: Context) {
        appContext = context.applicationContext
    }

    private val prefs: SharedPreferences
        get() = appContext?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            ?: throw IllegalStateException("TTPErrorCenter: call setContext(Context) before use")

    private val lock = Any()

    /** Appends [code] to the comma-separated string format: "1,2,3,..." */
    fun recordErrorCode(code: TTPErrorCode) = synchronized(lock) {
        Log.d(TAG, "recordErrorCode:: $code")
        val current = prefs.getString(KEY_TTP_ERROR_CODES, "") ?: ""
        // Blank storage takes the bare number; otherwise the number is appended after a comma and
        // repeats are kept, so "3" plus InitService_Billing becomes "3,8".
        val updated = if (current.isBlank()) "${code.rawValue}" else "$current,${code.rawValue}"
        prefs.edit(commit = true) { putString(KEY_TTP_ERROR_CODES, updated) }
    }

    /** Returns all error codes as a comma-separated string. */
    fun allErrorCodes(): String = synchronized(lock) {
        prefs.getString(KEY_TTP_ERROR_CODES, "") ?: ""
    }

    /** Clears recorded error codes. */
    fun clear() = synchronized(lock) {
        prefs.edit(commit = true) { remove(KEY_TTP_ERROR_CODES) }
    }
}
