/*
 * Keeps a persisted record of app usage: the previous start time, the calendar days the app was
 * resumed, a running rewarded-ad total and recent rewarded-ad timestamps. The constructor loads
 * this state from TTPLocalStorage and stamps the current start. After that, onResume adds days and
 * trackAdWatched adds ad data, each writing its change back. All four state fields are read and
 * written under stateLock. getSavableCLIKInfo and setSavableCLIKInfo turn this state into, and
 * back out of, one JSON object with matching keys.
 */
package com.caltavia.ttplugins.core.clikinfo

import android.util.Log

import com.caltavia.ttplugins.core.TTPAppLifeCycleMgr
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.TTPSessionMgr
import com.caltavia.ttplugins.core.common.TTPBreadCrumbs
import com.caltavia.ttplugins.core.common.TTPGameTimeManager
import com.caltavia.ttplugins.core.common.TTPLocalStorage
import com.caltavia.ttplugins.core.interfaces.Analytics
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdType
import com.caltavia.ttplugins.core.interfaces.delegates.AppLifeCycleOptionalListener

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TreeSet
import java.util.concurrent.TimeUnit

import kotlin.math.ceil

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class TTPClikInfoService(
    serviceMap: TTPServiceManager.ServiceMap,
) : AppLifeCycleOptionalListener(), ClikInfoUnityBridge, ClikOffer {
    companion object {
        private const val TAG = "TTPClikInfoService"
        private const val APP_PREVIOUS_START_TIMESTAMP_KEY = "clikInfoAppPreviousStartTimestamp"
        private const val ACTIVE_DAYS_RV_WATCHED_KEY = "clikInfoActiveDaysRvWatched"
        private const val RV_WATCHED_TIMESTAMPS_MAX_COUNT = 100
        private const val RV_WATCHED_TIMESTAMPS_KEY = "clikInfoRvWatchedTimestamps"
        private const val ACTIVE_DAYS_KEY = "clikInfoActiveDays"
    }

    /**
     * Stays null until the setup listener in init runs; until then getUserPropertiesJSON returns
     * "{}" and restoreUserProperties does nothing.
     */
    private var analytics: Analytics? = null
    /**
     * Guards the four state fields below, which setSavableCLIKInfo also replaces wholesale.
     */
    private val stateLock: Any = Any()
    private var previousAppTimestamp: Long
    private var activeDays: HashSet<String>
    /**
     * A running total across all days, never reset per day; it is divided by the day count to give
     * the average.
     */
    private var activeDaysRvWatched: Int
    /**
     * Sorted ascending, so pollFirst drops the oldest entry and tailSet counts a recent window.
     */
    private var rvWatchedTimestamps: TreeSet<Long> = TreeSet<Long>()

    /**
     * The !! makes construction throw NullPointerException if either service is missing from the
     * map.
     */
    private val localStorage: TTPLocalStorage =
        serviceMap.getService<TTPLocalStorage>(TTPLocalStorage::class.java)!!
    private val gameTimeManager: TTPGameTimeManager =
        serviceMap.getService<TTPGameTimeManager>(TTPGameTimeManager::class.java)!!

    init {
        // Listen for App Lifecycle Events
        serviceMap.getService(TTPAppLifeCycleMgr::class.java).register(this)

        // Restore State from LocalStorage
        previousAppTimestamp = localStorage.getLong(APP_PREVIOUS_START_TIMESTAMP_KEY, System.currentTimeMillis())
        // The stored value is read on the line above before being overwritten, so the field holds
        // the last launch's start; on a first launch the default makes it now, giving 0 hours.
        localStorage.setLong(APP_PREVIOUS_START_TIMESTAMP_KEY, System.currentTimeMillis())

        activeDays = localStorage.getStringSet(ACTIVE_DAYS_KEY)?.toHashSet() ?: hashSetOf()
        activeDaysRvWatched = localStorage.getInt(ACTIVE_DAYS_RV_WATCHED_KEY, 0)
        // Entries are stored as strings; ones that don't parse as Long are skipped, and the set
        // isn't trimmed to the cap here.
        localStorage.getStringSet(RV_WATCHED_TIMESTAMPS_KEY)?.forEach { timestamp ->
            val ts = timestamp.toLongOrNull()
            if (ts != null) {
                rvWatchedTimestamps.add(ts)
            }
        }

        // Analytics
        serviceMap.getService(TTPServiceManager::class.java).addSetupListener { _ ->
            analytics = serviceMap.getService(Analytics::class.java)
        }

        Log.d(
            TAG,
            "Initialized TTPClikInfoService with previousAppTimestamp=$previousAppTimestamp, " +
                "activeDays=$activeDays, activeDaysRvWatched=$activeDaysRvWatched, " +
                "rvWatchedTimestamps=$rvWatchedTimestamps",
        )
    }

    /**
     * Rounds partial hours up: 90 minutes gives 1.5, which becomes 2, while 1 ms gives 1 and 0 ms
     * gives 0.
     */
    private fun hoursSince(timestamp: Long): Int = ceil((System.currentTimeMillis() - timestamp) / 3_600_000.0).toInt()

    private fun trackActiveDay() {
        Log.d(TAG, "trackActiveDay called")
        // Uses the default time zone, so day boundaries follow the device clock.
        val date = SimpleDateFormat("yyyyMMdd", Locale.US).format(System.currentTimeMillis())
        synchronized(stateLock) {
            // add returns false for a day already present, so storage is written at most once per
            // new day.
            if (activeDays.add(date)) {
                Log.d(TAG, "trackActiveDayEvent: New active day added: $date")
                localStorage.setStringSet(ACTIVE_DAYS_KEY, activeDays)
            }
        }
    }

    // ClikInfoUnityBridge
    override fun getAvgRvsWatchedInActiveDays(): Float {
        synchronized(stateLock) {
            Log.d(TAG, "GetAvgRvsWatchedInActiveDays called")
            // Divides the ad total by the number of distinct days: 6 ads over 3 days gives 2.0.
            if (activeDays.isNotEmpty()) {
                return activeDaysRvWatched.toFloat() / activeDays.size
            }
            // With no days recorded it reports a non-fatal exception and falls through to return
            // 0.
            TTPBreadCrumbs.reportNonFatalException(
                Throwable("TTPClikInfoService::GetAvgRvsWatchedInActiveDays: No active days recorded, this should not happen as we track active day on init"),
            )
        }
        return 0F
    }

    // 1a. GetSavableCLIKInfo - Returns all accessible CLIK data as JSON string
    @Throws(JSONException::class)
    override fun getSavableCLIKInfo(): String =
        synchronized(stateLock) {
            Log.d(TAG, "GetSavableCLIKInfo called")
            // Keys match those read by setSavableCLIKInfo, so this output restores the same state;
            // days come out in HashSet order, timestamps ascending.
            val jsonObject = JSONObject()
            jsonObject.put("previousAppTimestamp", previousAppTimestamp)
            jsonObject.put("activeDaysRvWatched", activeDaysRvWatched)
            val activeDaysArray = JSONArray()
            for (day in activeDays) {
                activeDaysArray.put(day)
            }
            jsonObject.put("activeDays", activeDaysArray)

            val rvTimestampsArray = JSONArray()
            for (timestamp in rvWatchedTimestamps) {
                rvTimestampsArray.put(timestamp)
            }
            jsonObject.put("rvWatchedTimestamps", rvTimestampsArray)
            jsonObject.toString()
        }

    // 2a. GetTimeSinceFirstAppStart - Returns hours since first app start
    override fun getTimeSinceFirstAppStart(): Int {
        Log.d(TAG, "GetTimeSinceFirstAppStart called")
        return hoursSince(gameTimeManager.getInstallTime())
    }

    // 2b. GetTimeSincePreviousAppStart - Gets hours since the previous app start
    override fun getTimeSincePreviousAppStart(): Int =
        synchronized(stateLock) {
            Log.d(TAG, "GetTimeSincePreviousAppStart called")
            hoursSince(previousAppTimestamp)
        }

    // 3. GetTotalRvsWatchedCount
    override fun getTotalRvsWatchedCount(timeInHours: Long): Int =
        synchronized(stateLock) {
            Log.d(TAG, "GetTotalRvsWatchedCount called with timeInHours=$timeInHours")
            // A negative window counts every stored timestamp.
            return@synchronized if (timeInHours < 0) {
                rvWatchedTimestamps.size
            } else {
                // tailSet includes the cutoff itself: timeInHours 24 counts entries at or after
                // now minus 86,400,000 ms.
                rvWatchedTimestamps.tailSet(System.currentTimeMillis() - TimeUnit.HOURS.toMillis(timeInHours)).size
            }
        }

    // 4. GetUserPropertiesJSON - Returns the user properties as JSON string
    override fun getUserPropertiesJSON(): String {
        Log.d(TAG, "getUserPropertiesJSON called")
        return analytics?.getUserPropertiesJSON() ?: "{}"
    }

    override fun onResume(sessionState: TTPSessionMgr.SessionState) {
        super.onResume(sessionState)
        // Each resume records the current calendar day; repeats on the same day are ignored.
        trackActiveDay()
    }

    // 5. RestoreUserProperties - Passes user properties to analytics
    override fun restoreUserProperties(
        accountId: String,
        propertiesJson: String,
    ) {
        Log.d(TAG, "restoreUserProperties:: accountId: $accountId properties: $propertiesJson")
        analytics?.restoreUserProperties(accountId, propertiesJson)
    }

    // 6. SetSavableCLIKInfo - Restores saved CLIK data from JSON string
    override fun setSavableCLIKInfo(jsonData: String) {
        Log.d(TAG, "SetSavableCLIKInfo called with jsonData=$jsonData")
        try {
            // All parsing happens before the lock, so malformed input throws before any field
            // changes and the old state stays in place.
            val jsonObject = JSONObject(jsonData)
            // A missing key defaults to now, so the next hours-since-previous-start read is 0.
            val newPreviousAppTimestamp = jsonObject.optLong("previousAppTimestamp", System.currentTimeMillis())

            val activeDaysArray = jsonObject.optJSONArray("activeDays")
            val newActiveDays = HashSet<String>()
            if (activeDaysArray != null) {
                for (i in 0 until activeDaysArray.length()) {
                    newActiveDays.add(activeDaysArray.getString(i))
                }
            }

            val newActiveDaysRvWatched = jsonObject.optInt("activeDaysRvWatched", 0)

            val rvTimestampsArray = jsonObject.optJSONArray("rvWatchedTimestamps")
            val newRvWatchedTimestamps = TreeSet<Long>()
            if (rvTimestampsArray != null) {
                for (i in 0 until rvTimestampsArray.length()) {
                    // Non-numeric entries yield -1 and are skipped; the restored set isn't cut to
                    // the cap.
                    val timestamp = rvTimestampsArray.optLong(i, -1)
                    if (timestamp != -1L) {
                        newRvWatchedTimestamps.add(timestamp)
                    }
                }
            }

            val (daysSnapshot, rvTSSnapshot) =
                synchronized(stateLock) {
                    previousAppTimestamp = newPreviousAppTimestamp
                    activeDays = newActiveDays
                    activeDaysRvWatched = newActiveDaysRvWatched
                    rvWatchedTimestamps = newRvWatchedTimestamps
                    // Copies are taken inside the lock, so the storage writes below see one
                    // consistent state even if trackAdWatched runs meanwhile.
                    Pair(HashSet(activeDays), rvWatchedTimestamps.map { it.toString() }.toSet())
                }

            // Save to local storage outside the synchronized block
            localStorage.setLong(APP_PREVIOUS_START_TIMESTAMP_KEY, newPreviousAppTimestamp)
            localStorage.setStringSet(ACTIVE_DAYS_KEY, daysSnapshot)
            localStorage.setInt(ACTIVE_DAYS_RV_WATCHED_KEY, newActiveDaysRvWatched)
            localStorage.setStringSet(RV_WATCHED_TIMESTAMPS_KEY, rvTSSnapshot)

            Log.d(TAG, "CLIK info successfully updated from JSON data")
        } catch (e: Exception) {
            // Any exception, not only JSONException, is logged and swallowed, so callers get no
            // error signal.
            Log.e(TAG, "Error parsing CLIK info JSON data: ${e.message}")
        }
    }

    override fun trackAdWatched(adType: TTPAdType) {
        Log.d(TAG, "trackAdWatched called with adType=$adType")
        if (adType == TTPAdType.REWARDED_ADS) {
            synchronized(stateLock) {
                activeDaysRvWatched++
                localStorage.setInt(ACTIVE_DAYS_RV_WATCHED_KEY, activeDaysRvWatched)

                // A while rather than an if, so a restored set above the cap is cut back in one
                // call; it leaves at most 99, so the new entry makes 100.
                while (rvWatchedTimestamps.size >= RV_WATCHED_TIMESTAMPS_MAX_COUNT) {
                    rvWatchedTimestamps.pollFirst() // Remove oldest timestamp
                }
                val timestamp = System.currentTimeMillis()
                // A second ad in the same millisecond adds no new entry, though the counter above
                // still rises.
                rvWatchedTimestamps.add(timestamp)
                localStorage.setStringSet(RV_WATCHED_TIMESTAMPS_KEY, rvWatchedTimestamps.map { it.toString() }.toSet())
            }
        }
    }
}
