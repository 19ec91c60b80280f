/*
 * Connects the plugin's analytics pipeline to Firebase Analytics and Firebase Remote Config. The
 * init block reads the additional configuration, sets the session timeout and registers listeners.
 * When a Firebase app exists, it also sets the newUser property, seeds custom signals and creates
 * the RemoteConfigManager. Outgoing events pass through sendEvent, which queues them in
 * pendingEvents until setAnalytics arrives, then through agentModifyParams and agentLogEvent,
 * which checks consent, filters the event and converts it to a Bundle. Remote Config results come
 * back through configLoaded, midSessionConfigReady and remoteFetchFinished, and are fanned out to
 * remoteValueListeners. The flags consentApplied, remoteFetchPending and remoteConfigReady make
 * sure listeners hear that remote values are ready only after both APP_START and applyConsent have
 * happened, in either order.
 */
package com.caltavia.ttplugins.analyticsagents.firebase

import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.util.Pair
import com.caltavia.ttplugins.analytics.EventStorage
import com.caltavia.ttplugins.analytics.LocalUserPropertyManager
import com.caltavia.ttplugins.analytics.TTPAnalytics
import com.caltavia.ttplugins.analytics.TTPAnalyticsAgent
import com.caltavia.ttplugins.analyticsagents.firebase.interfaces.FirebaseRemoteConfigManagerListener
import com.caltavia.ttplugins.analyticsagents.firebase.unity.UnityMessengerHolder
import com.caltavia.ttplugins.core.TTPAppLifeCycleMgr
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.TTPSessionMgr
import com.caltavia.ttplugins.core.common.TTPAppInfo
import com.caltavia.ttplugins.core.common.TTPBreadCrumbs
import com.caltavia.ttplugins.core.common.TTPConfiguration
import com.caltavia.ttplugins.core.common.TTPEventsFileHandler
import com.caltavia.ttplugins.core.common.TTPLocalStorage
import com.caltavia.ttplugins.core.common.TTPUtils
import com.caltavia.ttplugins.core.enums.ConsentType
import com.caltavia.ttplugins.core.interfaces.Analytics
import com.caltavia.ttplugins.core.interfaces.AppsFlyer
import com.caltavia.ttplugins.core.interfaces.PrivacySettings
import com.caltavia.ttplugins.core.interfaces.internal.TTPUnityMessenger
import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.installations.FirebaseInstallations
import com.google.firebase.remoteconfig.CustomSignals
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import org.json.JSONException
import org.json.JSONObject
import java.util.HashMap
import java.util.Locale

/**
 * Acts as the Firebase analytics agent, the remote value provider and the Firebase id provider at
 * once. extraConfig is accepted but not read here.
 */
class FirebaseAgent(
    map: TTPServiceManager.ServiceMap,
    storage: EventStorage,
    config: JSONObject,
    extraConfig: JSONObject
) : TTPAnalyticsAgent(), TTPAnalyticsAgent.RemoteValueProvider, TTPAnalyticsAgent.FirebaseProvider,
    FirebaseRemoteConfigManagerListener {

    /**
     * Read from additionalConfig with a default of true. When true, each NEW_SESSION triggers a
     * RELOAD fetch.
     */
    val fetchRemoteEachSession: Boolean
    val firebaseAnalytics: FirebaseAnalytics
    /**
     * True only when at least one FirebaseApp was present at construction. When false,
     * remoteConfigManager is never created, and the getRemote calls answer their listeners with
     * null straight away.
     */
    val initialized: Boolean
    /**
     * Holds events sent before any analytics object is set; null params are stored as an empty
     * JSONObject. Every access synchronizes on the list itself, because sendEvent and setAnalytics
     * may run on different threads.
     */
    val pendingEvents = ArrayList<Pair<String, JSONObject>>()

    @JvmField
    var privacySettings: PrivacySettings? = null
    /**
     * Initialised to false by init. agentLogEvent only forwards an event when this is true and
     * consent is not UNKNOWN; the one exception is events whose names start with session_started_.
     */
    @JvmField
    var consentPending: Boolean
    /**
     * Set by applyConsent. On APP_START, listeners are notified immediately only if this is
     * already true; otherwise the notification is deferred through remoteFetchPending.
     */
    var consentApplied: Boolean

    var remoteConfigManager: RemoteConfigManager? = null
    /**
     * Set once notifyRemoteValueListeners runs. From then on, addAnalyticsListener answers new
     * listeners directly instead of storing them.
     */
    var remoteConfigReady: Boolean
    /**
     * Marks that APP_START arrived before consent was applied, so applyConsent must call
     * notifyRemoteValueListeners itself.
     */
    var remoteFetchPending: Boolean
    /**
     * Stores at most one listener per concrete class, because addAnalyticsListener rejects a
     * listener whose class is already present.
     */
    val remoteValueListeners = ArrayList<Analytics.RemoteValueReadyListener>()

    val customSignalManager: CustomSignalManager
    val sessionMgr: TTPSessionMgr

    @JvmField
    val unityMessenger: UnityMessengerHolder

    // FirebaseProvider-specific
    @JvmField
    var firebaseInstanceId = ""
    @JvmField
    var firebaseInstallationId = ""

    // Extras
    var extras: JSONObject? = null

    /**
     * agentNormalizeRemoteConfigParameters never removes these keys when trimming. This list
     * includes ttPluginsError, the key the trimming itself adds.
     */
    val keptParamNames = listOf("platform", "timeInSession", "timeSinceInstall", "ttPluginsError")
    /**
     * Limit on the number of event parameters. init raises it to 100, and turns on premiumMode,
     * when firebasePremium is true.
     */
    var maxParams = 25
    var premiumMode = false

    @JvmField
    var appsFlyer: AppsFlyer? = null

    /** Refreshes the remote config and session related user properties on app start and on a new session. */
    private fun onSessionStateChanged(state: TTPSessionMgr.SessionState) {
        // APP_START can come before or after applyConsent, so whichever of the two happens second
        // performs the readiness notification.
        if (state == TTPSessionMgr.SessionState.APP_START) {
            if (consentApplied) {
                notifyRemoteValueListeners()
            } else {
                remoteFetchPending = true
            }
        } else if (state == TTPSessionMgr.SessionState.NEW_SESSION) {
            if (fetchRemoteEachSession && remoteConfigManager != null) {
                // Read on every NEW_SESSION, even when Firebase is not initialised, because the
                // getter also updates the IS_NEW_USER breadcrumb.
                val newUserProperty = newUserPropertyValue
                if (initialized) {
                    setUserProperty("newUser", newUserProperty, true)
                }
                // The `!!` holds because the condition on the previous lines already checked
                // remoteConfigManager for null.
                remoteConfigManager!!.startTimerAndLoadConfig(FetchReason.RELOAD)
            }
        }

        // This line and the next two run for every session state, not only APP_START and
        // NEW_SESSION, so these properties follow each state change.
        setUserProperty(
            "ttpDaysSinceInstall",
            mGameTimeManager.daysSinceInstall.toString(),
            true
        )
        setUserProperty(
            "ttpTotalGameTime",
            mGameTimeManager.getTotalGameTimeInMinutes().toString(),
            true
        )
        // With Locale.US and "%f", the stored float is written with six decimals, so 0f becomes
        // "0.000000" whatever the device locale is.
        setUserProperty(
            "ttpFirstPurchaseValue",
            String.format(
                Locale.US,
                "%f",
                TTPLocalStorage.getUnityPlayerPrefs(mAppInfo.activity)
                    .getFloat("ttpFirstPurchaseValue", 0f)
            ),
            true
        )
    }

    //region FirebaseRemoteConfigManagerListener
    override fun configLoaded(validationError: Analytics.RemoteConfigError?) {
        // Only listeners that are still stored receive the config. Listeners added after
        // remoteConfigReady was set are answered inside addAnalyticsListener instead.
        Log.d(TAG, "configLoaded:")
        for (listener in remoteValueListeners) {
            // The JSONObject returned by remoteConfigManager.config gets isUserExcludedFromTest
            // put into it before each listener is called, so every listener sees the flag recorded
            // by remoteFetchFinished, with false if it was never recorded.
            val featureConfig: JSONObject = remoteConfigManager!!.config
            try {
                featureConfig.put(
                    "isUserExcludedFromTest",
                    mLocalStorage.getBoolean("isUserExcludedFromTest", false)
                )
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            listener.onGotRemoteData(featureConfig, validationError)
        }
    }

    /**
     * Forwards the mid-session config, which may be null, to every stored listener without any
     * change.
     */
    override fun midSessionConfigReady(config: JSONObject?) {
        Log.d(TAG, "midSessionConfigReady:")
        for (listener in remoteValueListeners) {
            listener.midSessionConfigReady(config)
        }
    }

    override fun remoteFetchFinished(loadTime: Double, didSucceed: Boolean) {
        Log.d(TAG, "remoteFetchFinished:didSucceed = $didSucceed")
        // Runs on every finished fetch, but setDefaultUserProperties does its work only once per
        // install, because of its stored flag.
        setDefaultUserProperties()
        if (didSucceed) {
            val params = JSONObject()
            try {
                params.put("didSucceed", true)
                params.put("fetchTime", loadTime)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            logEvent("firebaseRemoteConfigTiming", params, false, true)
        } else {
            Log.d(TAG, "fetchRemoteData:Config not fetched")
            val params = JSONObject()
            try {
                params.put("didSucceed", false)
                params.put("fetchTime", loadTime)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            logEvent("firebaseRemoteConfigTiming", params, false, true)
        }
        // The exclusion is written only the first time it is ever recorded. For example, if the
        // first fetch fails, true is stored, and later successful fetches leave it as true.
        val isExcluded = !didSucceed
        if (!mLocalStorage.hasKey("isUserExcludedFromTest")) {
            mLocalStorage.setBoolean("isUserExcludedFromTest", isExcluded)
        }
    }

    //endregion
    //region RemoteValueProvider
    override fun onReceivedGeo(geo: String?) {
        Log.d(TAG, "onReceivedGeo: $geo")
        // Passes the country code to the event filter, which agentLogEvent consults through
        // eventCompliesWithRules.
        ClikFirebaseEventsFiltering.setCountryCode(geo)
    }

    /**
     * Both outcomes return true. When Firebase is not initialised, the listener is called
     * synchronously with null before the method returns.
     */
    @Synchronized
    override fun getRemoteDictionaryForKeys(
        keys: Set<String>,
        listener: Analytics.RemoteDictionaryRequestListener,
        timeout: Double
    ): Boolean {
        if (!initialized) {
            listener.onDictionaryFetchComplete(null)
            return true
        }
        remoteConfigManager!!.getDictionaryAsync(keys, listener, timeout)
        return true
    }

    @Synchronized
    override fun getRemoteValue(
        key: String,
        listener: Analytics.RemoteValueRequestListener,
        timeout: Double
    ): Boolean {
        // Without Firebase, the listener is answered at once with null, so callers do not wait for
        // the timeout.
        if (!initialized) {
            listener.oValueFetchComplete(null)
            return true
        }
        remoteConfigManager!!.getValueAsync(key, listener, timeout)
        return true
    }

    /**
     * Returns false both when no manager exists and while its config is not ready yet.
     */
    override fun didFetchComplete(): Boolean {
        val manager = remoteConfigManager
        return manager != null && manager.configReady()
    }

    override fun triggerMidSessionConfigFetch() {
        remoteConfigManager?.fetchMidSession()
    }

    //endregion
    //region Analytics Agent
    override fun getInternalConfig(): JSONObject? {
        // Expects remoteConfigManager to exist, which is only the case when Firebase was
        // initialised. It returns null until the manager reports its config as ready.
        val internalConfig = if (remoteConfigManager!!.configReady()) remoteConfigManager!!.clikConfig else null
        Log.d(TAG, "getInternalConfig: $internalConfig")
        return internalConfig
    }

    /**
     * Like getInternalConfig, this expects remoteConfigManager to exist. getFirebaseCurrentConfig
     * checks for null before calling it.
     */
    override fun getConfig(): JSONObject {
        return remoteConfigManager!!.config
    }

    /**
     * Returns null when there is no manager or no value for the key; any other value is turned
     * into text with toString.
     */
    override fun getStringValue(key: String): String? {
        val manager = remoteConfigManager ?: return null
        val value = manager.getValue(key)
        return value?.toString()
    }

    override fun getName(): String {
        return "FirebaseAgent"
    }

    override fun getCustomerUserId(): String? {
        return null
    }

    override fun getFirebaseInstanceId(): String {
        return firebaseInstanceId
    }

    fun getFirebaseInstallationId(): String {
        return firebaseInstallationId
    }

    override fun getFirebaseCurrentConfig(): String? {
        if (remoteConfigManager == null) return null
        val configJson = getConfig()
        return configJson.toString()
    }

    //region Data Analytics agent abstract implementation
    override fun addExtras(extras: JSONObject?) {
        // The merged result replaces extras. agentModifyParams later merges these extras into each
        // event that does not ask for preserveExtras.
        this.extras = TTPUtils.mergeJsons(this.extras, extras, false)
    }

    /**
     * Does nothing when keys is null or empty, or when no extras have been added yet.
     */
    override fun removeExtras(keys: Array<String>?) {
        val e = extras
        if (keys != null && keys.size > 0 && e != null) {
            for (key in keys) {
                if (e.has(key)) {
                    e.remove(key)
                }
            }
        }
    }

    /**
     * A key ending in "CustomSignalValue" is only sent as a custom signal, never as a user
     * property. For example, {"level":"Gold","levelCustomSignalValue":"7"} sets the user property
     * level=Gold with no signal, and the custom signal level=7. The result does not depend on the
     * order in which the map is iterated.
     */
    override fun setUserProperties(properties: Map<String, String>) {
        Log.d(TAG, "setUserProperties:")
        for (property in properties.keys) {
            if (property.endsWith("CustomSignalValue")) {
                // 17 is the length of "CustomSignalValue", so "levelCustomSignalValue" becomes
                // "level".
                val temp = property.substring(0, property.length - 17)
                val valueStr = properties[property]!!
                Log.d(TAG, "setCustomSignal:$temp=$valueStr")
                Log.d(customSignalManager.tag, "setting current session custom signal $temp:$valueStr")
                FirebaseRemoteConfig.getInstance()
                    .setCustomSignals(CustomSignals.Builder().put(temp, valueStr).build())
                customSignalManager.signalMap.put(temp, valueStr)
                continue
            }
            setUserProperty(
                property,
                properties[property]!!,
                !properties.containsKey(property + "CustomSignalValue")
            )
        }
    }

    /**
     * Runs once per install. The flag is stored before the properties are sent, so a failure while
     * sending does not cause them to be sent again.
     */
    fun setDefaultUserProperties() {
        val userPropertiesAlreadySet = mLocalStorage.getBoolean("defaultUserPropertiesSet", false)
        if (userPropertiesAlreadySet) {
            Log.d(TAG, "setDefaultUserProperties default user properties already set")
            return
        }
        mLocalStorage.setBoolean("defaultUserPropertiesSet", true)
        Log.d(TAG, "setDefaultUserProperties setting default user properties")
        val userProperties: MutableMap<String, String> = HashMap()
        userProperties["ttpInterShows"] = "0"
        userProperties["ttpInterRev"] = "0"
        userProperties["ttpRvShows"] = "0"
        userProperties["ttpRvRev"] = "0"
        userProperties["ttpAdRev"] = "0"
        userProperties["userLevel"] = "0"
        // These keys have no CustomSignalValue companions, so each one is also sent as a custom
        // signal with the value "0".
        setUserProperties(userProperties)
    }

    override fun agentConfigure(): Boolean {
        return true
    }

    /**
     * Sends the event through the analytics service, or queues it until the service is set.
     *
     * @param eventName
     * @param params
     * @param skipMMPMessage
     */
    override fun sendEvent(eventName: String, params: JSONObject?, skipMMPMessage: Boolean) {
        Log.d(TAG, "sendEvent:eventName = $eventName, params = $params")
        // mAnalytics is read once into a local, so the null check and the call below use the same
        // object.
        val analytics = mAnalytics
        if (analytics == null) {
            synchronized(pendingEvents) { pendingEvents.add(Pair(eventName, params ?: JSONObject())) }
            return
        }
        analytics.logEvent(
            Analytics.ANALYTICS_TARGET_FIREBASE,
            eventName,
            params,
            false,
            true,
            skipMMPMessage
        )
    }

    /**
     * When params already contain both timeSinceInstall and timeInSession, they are returned
     * unchanged, without adding ttID or extras. This makes it harmless to modify the same params
     * twice.
     */
    override fun agentModifyParams(
        eventName: String,
        inParams: JSONObject?,
        preserveExtras: Boolean
    ): JSONObject {
        var params = inParams

        if (! (params != null && params.has("timeSinceInstall") && params.has("timeInSession"))) {
            if (params == null) params = JSONObject()
            try {
                val analytics = mAnalytics
                params.put("ttID", analytics?.getTTIDorNA() ?: "NA")
                val totalGameTime = mGameTimeManager.totalGameTimeInSecs
                // Clamps the game time to fit an Int. For example, 3,000,000,000 seconds is stored
                // as 2147483647.
                val timeSinceInstall: Int = if (totalGameTime > Int.MAX_VALUE) {
                    Int.MAX_VALUE
                } else {
                    totalGameTime.toInt()
                }
                params.put("timeSinceInstall", timeSinceInstall)
                val totalSessionTime = mGameTimeManager.getTotalSessionTimeInSecs()
                val timeInSession: Int = totalSessionTime.toInt()
                params.put("timeInSession", timeInSession)

                // If an exception is thrown before this line, the params filled in so far are
                // still returned, without extras.
                if (!preserveExtras) params = TTPUtils.mergeJsons(params, extras, true)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // Never null at this point, because a null input was replaced with a new JSONObject above.
        return params!!
    }

    override fun agentLogEvent(eventName: String, params: JSONObject): Boolean {

        Log.d(TAG, "agentLogEvent: eventName=$eventName")

        // `&&` binds tighter than `||`, so an event passes if either consent is pending and known
        // (or no privacy settings exist), or its name starts with session_started_.
        if (consentPending && (privacySettings == null || privacySettings!!.consent != ConsentType.UNKNOWN) || eventName.startsWith(
                "session_started_"
            )
        ) {
            if (TextUtils.isEmpty(eventName)) {
                return false
            }
            // A blocked event still returns true, so it counts as handled even though nothing is
            // sent to Firebase.
            if (!ClikFirebaseEventsFiltering.eventCompliesWithRules(eventName)) {
                Log.d(TAG, "TTPFirebaseEventsFiltering blocked the event $eventName")
                return true
            }

            val bundle = Bundle()

            val sendTextJsonArray = params.keys()
            while (sendTextJsonArray.hasNext()) {
                val originalKey = sendTextJsonArray.next()
                // Spaces in keys become underscores, so "level name" is sent as "level_name".
                val key = originalKey.replace(" ", "_")
                try {
                    val value = params[originalKey]
                    if (value is Int) {
                        bundle.putInt(key, value)
                    } else if (value is Long) {
                        bundle.putLong(key, value)
                    } else if (value is Boolean) {
                        bundle.putBoolean(key, value)
                    } else if (value is Double) {
                        bundle.putDouble(key, value)
                    } else if (value is Float) {
                        bundle.putFloat(key, value)
                    } else {
                        // Strings, nested objects, arrays and any other values are sent as text by
                        // using getString on the original key.
                        bundle.putString(key, params.getString(originalKey))
                    }
                } catch (e: JSONException) {
                    // A key that cannot be read is left out of the Bundle, but the rest of the
                    // event is still sent.
                    e.printStackTrace()
                }
            }

            Log.d(TAG, "agentLogEvent: event sent = $eventName. params = $params")
            // The events file receives the original params, with keys that still contain spaces,
            // not the converted Bundle.
            TTPEventsFileHandler.getInstance().writeEvent(eventName, "Firebase", params)
            firebaseAnalytics.logEvent(eventName, bundle)
            return true
        } else {
            Log.d(TAG, "agentLogEvent: will store event because privacy was not set yet.")
            return false
        }
    }

    override fun isPremiumMode(): Boolean {
        return premiumMode
    }

    /**
     * Truncates each key to 40 characters and each string value to 100 characters. If the key
     * count exceeds maxParams, it then trims the entries and adds ttPluginsError. For example,
     * with 30 keys and maxParams 25, removeCount is 6, which leaves 24 keys plus ttPluginsError,
     * for a total of 25. If copying throws, fixedKeysParams remains initialConfig itself.
     */
    override fun agentNormalizeRemoteConfigParameters(initialConfig: JSONObject): JSONObject {
        Log.d(TAG, "agentNormalizeRemoteConfigParameters: ")

        // go over fire base keys
        var fixedKeysParams = initialConfig
        val keys = initialConfig.names()

        val fixedParams = JSONObject()
        try {

            val nameLengthIterator: Iterator<*> = initialConfig.keys()
            while (nameLengthIterator.hasNext()) {
                var key = nameLengthIterator.next() as String
                val value = initialConfig[key]

                if (key.length > 40) {
                    key = key.substring(0, 40)
                }
                if (value is String) {
                    var value1 = value
                    if (value1.length > 100) {
                        value1 = value1.substring(0, 100)
                    }
                    fixedParams.put(key, value1)
                } else {
                    fixedParams.put(key, value)
                }
            }
            fixedKeysParams = fixedParams
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        // normalize the length according to the premium status
        val removeCount = keys?.let { if (keys.length() > maxParams) keys.length() - maxParams + 1 else 0 } ?: 0
        if (removeCount != 0) {
            var index = keys!!.length() - 1
            var removedKeys = 0
            // Walks backwards from the last name. Names in keptParamNames are skipped and do not
            // count toward removeCount, so the loop can reach index -1 before removing enough
            // keys.
            while (removedKeys < removeCount && index >= 0) {
                try {
                    val key = keys.getString(index)
                    if (!keptParamNames.contains(key)) {
                        fixedKeysParams.remove(key)
                        removedKeys++
                    }
                } catch (e: JSONException) {
                    Log.e(TAG, "agentNormalizeRemoteConfigParameters: failed to remove key index $index")
                    e.printStackTrace()
                }
                index--
            }
            try {
                fixedKeysParams.put("ttPluginsError", "more than $maxParams params")
            } catch (e: JSONException) {
                Log.e(
                    TAG,
                    "agentNormalizeRemoteConfigParameters: failed to add param more than $maxParams params"
                )
                e.printStackTrace()
            }
        }
        return fixedKeysParams
    }

    /**
     * Besides storing the analytics object in the base class, this hands it to the custom signal
     * manager and to the event filter.
     */
    override fun setAnalytics(analytics: TTPAnalytics) {
        super.setAnalytics(analytics)
        customSignalManager.analytics = analytics
        ClikFirebaseEventsFiltering.setAnalytics(analytics)
        // Replays every queued event through sendEvent with skipMMPMessage set to true. The code
        // does this while holding the queue's lock, which is reentrant, so the add inside
        // sendEvent cannot deadlock.
        synchronized(pendingEvents) {
            for (pair in pendingEvents) {
                sendEvent(pair.first, pair.second, true)
            }
        }
    }

    /**
     * Value of the "newUser" user property: "1" on the first session, otherwise "0".
     */
    val newUserPropertyValue: String
        get() {
            if (mLocalStorage.getLong("PSDK_SESSION_NUMBER", 0) != 0L) {
                return "0"
            }

            val sessionNumber = sessionMgr.sessionNumber
            Log.d(TAG, "getPropertyForFirebaseNewUser::sessionNumber=$sessionNumber")

            TTPBreadCrumbs.setCustomKey(
                TTPBreadCrumbs.IS_NEW_USER,
                if (sessionNumber == 0L) "true" else "false"
            )
            return if (sessionNumber == 0L) "1" else "0"
        }

    /**
     * An uninitialised agent reports false but still continues. The listener can therefore also be
     * answered or stored by the steps below.
     */
    override fun addAnalyticsListener(listener: Analytics.RemoteValueReadyListener) {

        if (!initialized) {
            Log.v(TAG, "addAnalyticsListener: mInit == false")
            listener.onRemoteValueProviderReady(false)
        }

        // Once ready, the listener is answered directly and is not stored, so it will not receive
        // later configLoaded callbacks.
        if (remoteConfigReady) {
            Log.v(
                TAG,
                "addAnalyticsListener: mFirebaseRemoteConfigManager.isInitialized() && mGotOnResumeAppStart"
            )
            listener.onRemoteValueProviderReady(true)
            val manager = remoteConfigManager
            if (manager != null && manager.configReady()) {
                listener.onGotRemoteData(manager.config, null)
            }
            return
        }

        Log.v(TAG, "addAnalyticsListener: Final add listener")
        // Deduplication is by class, so a second instance of a listener class that is already
        // stored is dropped silently.
        for (l in remoteValueListeners) {
            if (l.javaClass == listener.javaClass) {
                return
            }
        }
        remoteValueListeners.add(listener)
    }

    fun notifyRemoteValueListeners() {
        // The flags are set before notifying, so any listener added later takes the immediate path
        // in addAnalyticsListener.
        remoteConfigReady = true
        remoteFetchPending = false
        // Readiness is reported as false when no RemoteConfigManager exists, meaning Firebase was
        // not initialised.
        if (remoteConfigManager != null) {
            for (listener in remoteValueListeners) {
                listener.onRemoteValueProviderReady(true)
            }
        } else {
            for (listener in remoteValueListeners) {
                listener.onRemoteValueProviderReady(false)
            }
        }
    }

    /**
     * Firebase, the events file and the local user property store all receive the key truncated to
     * 24 characters and the value truncated to 36. The custom signal, by contrast, uses the
     * untruncated key and value.
     */
    public fun setUserProperty(key: String, value: String, sendAsCustomSignal: Boolean) {
        var propertyKey = key
        var propertyValue = value
        //firebase has limitations for property names and values
        if (propertyKey.length > 24) {
            propertyKey = propertyKey.substring(0, 24)
        }
        if (propertyValue.length > 36) {
            propertyValue = propertyValue.substring(0, 36)
        }
        Log.d(TAG, "setUserProperty:$propertyKey=$propertyValue")
        TTPEventsFileHandler.getInstance().writeEvent(
            "setUserProperty",
            "FirebaseUserProperties",
            SingleEntryMap(propertyKey, propertyValue)
        )
        firebaseAnalytics.setUserProperty(propertyKey, propertyValue)
        // init later replays the properties stored here as custom signals, once per install.
        LocalUserPropertyManager.getInstance(mAppInfo.activity.applicationContext)
            .setUserProperty(propertyKey, propertyValue)
        if (sendAsCustomSignal) {
            Log.d(TAG, "setCustomSignal:$key=$value")
            Log.d(customSignalManager.tag, "setting current session custom signal $key:$value")
            FirebaseRemoteConfig.getInstance()
                .setCustomSignals(CustomSignals.Builder().put(key, value).build())
            customSignalManager.signalMap.put(key, value)
        }
    }

    companion object {
        private const val TAG = "FirebaseAgent"
        const val VERSION = 0

        /**
         * Gives other classes access to the private session handler through a static call.
         */
        @JvmStatic
        fun onSessionStateChanged(agent: FirebaseAgent, state: TTPSessionMgr.SessionState) =
            agent.onSessionStateChanged(state)

        /**
         * Outside a GDPR jurisdiction, or when there are no settings, this writes
         * allow_personalized_ads. Without settings it is true. Under CCPA it is true unless
         * do-not-sell mode is on. Otherwise it is true only for consent PA or NE. In a GDPR
         * jurisdiction the property is left untouched.
         */
        @JvmStatic
        fun applyConsent(agent: FirebaseAgent) {
            Log.v(TAG, "applyConsent")
            val settings = agent.privacySettings
            if (settings == null || !settings.isGdprJurisdiction) {
                Log.v(TAG, "applyConsent::setAdPersonalizationProperty")
                var allow = false
                if (settings != null) {
                    if (settings.isCcpaJurisdiction) {
                        if (settings.isCcpaDoNotSellMode) {
                            allow = false
                        } else {
                            Log.v(
                                TAG,
                                "applyConsent:: CCPA and not in do not sell mode - setting shouldAllowPersonaliziedAds to true."
                            )
                            allow = true
                        }
                    } else if (settings.consent === ConsentType.PA || settings.consent === ConsentType.NE) {
                        Log.v(
                            TAG,
                            "applyConsent:: GDPR is PA or NE - setting shouldAllowPersonaliziedAds to true."
                        )
                        allow = true
                    }
                } else {
                    Log.v(
                        TAG,
                        "applyConsent:: privacy settings not included - setting shouldAllowPersonaliziedAds to true."
                    )
                    allow = true
                }
                agent.setUserProperty(
                    "allow_personalized_ads",
                    if (allow) "true" else "false",
                    true
                )
            }
            // The MMP id is only written once consent is known, or when there are no privacy
            // settings at all.
            if (agent.privacySettings == null || agent.privacySettings!!.consent != ConsentType.UNKNOWN) {
                if (agent.appsFlyer != null) {
                    // Only set appsFlyerId as user property if we have a valid consent value
                    agent.setUserProperty(
                        agent.appsFlyer!!.nameForFirebaseUserProperty,
                        if (agent.appsFlyer == null) "NA" else agent.appsFlyer!!.appsflyerId,
                        true
                    )
                } else {
                    Log.v(
                        TAG,
                        "applyConsent::setUserProperty mmp and appsflyerId set to NA since appsflyer/adjust is not included"
                    )
                    // Without an AppsFlyer service, the fixed key appsflyerId is used, because no
                    // property name can be obtained from it.
                    agent.setUserProperty("appsflyerId", "NA", true)
                }
            }
            // This must be set before the pending check, so that a later APP_START also notifies
            // listeners directly.
            agent.consentApplied = true
            if (agent.remoteFetchPending) {
                agent.notifyRemoteValueListeners()
            }
            // Flushes the stored events through this agent once consent has been applied.
            agent.mEventStorage.flush(agent)

            // The TCF string is read only when privacySettings is present; the checks above allow null.
            val tcfString: String? = (agent.privacySettings ?: return).getConsentTCFStringFromSharedPreferences()
            val oldTcfString: String? = agent.mLocalStorage.getString("OldTCFS")
            // The event is sent only when the TCF string differs from the one last stored. The
            // first time, when nothing is stored yet, it is always sent.
            if (oldTcfString != null && tcfString == oldTcfString) {
                return
            }
            val params = JSONObject()
            try {
                params.put("tcfString", tcfString)
                agent.sendEvent("ttpConsentTcfString", params, true)
                Log.e(TAG, "ttpConsentTcfString " + params)
                agent.mLocalStorage.setString("OldTCFS", tcfString)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }

        @JvmStatic
        fun getAppInfo(agent: FirebaseAgent): TTPAppInfo = agent.mAppInfo
    }

    /**
     * setup runs first because everything below reads mAppInfo and mLocalStorage. The
     * configuration values are read before the Firebase calls that depend on them.
     */
    init {

        setup(map, storage, config)
        customSignalManager = CustomSignalManager(map)

        val service: TTPConfiguration = map.getService(TTPConfiguration::class.java)
        val configuration: JSONObject = service.getConfiguration("additionalConfig")

        ClikFirebaseEventsFiltering.initialize(map)

        fetchRemoteEachSession = configuration.optBoolean("fetchRemoteEachSession", true)

        if (configuration.optBoolean("firebasePremium", false)) {
            maxParams = 100
            premiumMode = true
        }

        // The value is in minutes with a default of 5, which becomes 5 * 60 * 1000 = 300000 ms for
        // setSessionTimeoutDuration.
        val sessionTimeout = configuration.optInt("firebaseSessionTime", 5)
        Log.d(TAG, "setup: firebaseSessionTimeout = $sessionTimeout minutes.")

        unityMessenger = UnityMessengerHolder(map.getService(TTPUnityMessenger::class.java))

        consentPending = false
        remoteConfigReady = false
        consentApplied = false
        remoteFetchPending = false
        sessionMgr = map.getService(TTPSessionMgr::class.java)

        // The setup listener, the lifecycle listener and the id listeners below all receive this
        // agent, before the initialized check.
        map.getService(TTPServiceManager::class.java)
            .addSetupListener(FirebaseSetupListener(this))

        firebaseAnalytics = FirebaseAnalytics.getInstance(mAppInfo.getActivity())
        firebaseAnalytics.setSessionTimeoutDuration(sessionTimeout * 60 * 1000L)
        firebaseAnalytics
            .appInstanceId
            .addOnSuccessListener(TokenSuccessListener(this))
            .addOnFailureListener(
                InstanceIdFailureListener()
            )
        FirebaseInstallations.getInstance().id.addOnCompleteListener(
            InstallationIdListener(this)
        )
        map.getService(TTPAppLifeCycleMgr::class.java)
            .register(FirebaseLifeCycleListener(this))

        // When no FirebaseApp exists, the rest of the block is skipped, so remoteConfigManager
        // stays null and no custom signals are seeded.
        initialized = !FirebaseApp.getApps(mAppInfo.getActivity()).isEmpty()
        if (initialized) {
            firebaseInstanceId = "unsupportedInThisVersion"

            val newUserProperty: String = newUserPropertyValue
            if (initialized) {
                setUserProperty("newUser", newUserProperty, true)
            }

            // The twelve defaults are seeded once per install, in a single setCustomSignals call,
            // and are mirrored into signalMap.
            val defaultCustomSignalsSet: Boolean = mLocalStorage.getBoolean("defaultCustomSignalsSet", false)
            if (defaultCustomSignalsSet) {
                Log.d(TAG, "setDefaultCustomSignals:: default custom signals already set")
            } else {
                mLocalStorage.setBoolean("defaultCustomSignalsSet", true)
                val defaultCustomerSignals: MutableList<Pair<String, String>> = ArrayList()
                defaultCustomerSignals.add(Pair("ttpInterShows", "0"))
                defaultCustomerSignals.add(Pair("ttpInterRev", "0"))
                defaultCustomerSignals.add(Pair("ttpRvShows", "0"))
                defaultCustomerSignals.add(Pair("ttpRvRev", "0"))
                defaultCustomerSignals.add(Pair("ttpAdRev", "0"))
                defaultCustomerSignals.add(Pair("ttpInAppRevenue", "0"))
                defaultCustomerSignals.add(Pair("ttpInAppPurchases", "0"))
                defaultCustomerSignals.add(Pair("userLevel", "0"))
                defaultCustomerSignals.add(Pair("ttpDaysSinceInstall", "0"))
                defaultCustomerSignals.add(Pair("ttpTotalGameTime", "0"))
                defaultCustomerSignals.add(Pair("ttpFirstPurchaseValue", "0"))
                defaultCustomerSignals.add(Pair("adECPM", "0"))
                Log.d(
                    customSignalManager.tag,
                    "setting current session custom signals: count = ${defaultCustomerSignals.size}"
                )
                val builder = CustomSignals.Builder()
                for (pair: Pair<String, String> in defaultCustomerSignals) {
                    builder.put(pair.first, pair.second)
                    customSignalManager.signalMap.put(pair.first, pair.second)
                }
                FirebaseRemoteConfig.getInstance().setCustomSignals(builder.build())
            }

            // When the custom signal manager has no localStorage, this defaults to true, so the
            // replay is skipped.
            val initialSignalsSent: Boolean =
                customSignalManager.localStorage?.getBoolean("ttpInitialCustomSignalsSent", false) ?: true
            if (!initialSignalsSent) {
                val userPropertyManager: LocalUserPropertyManager =
                    customSignalManager.appInfo!!.activity.applicationContext.let { LocalUserPropertyManager.getInstance(it) }
                val userProperties: Map<String, String> = userPropertyManager.getAllUserProperties()
                // Each stored property is sent in its own setCustomSignals call and mirrored into
                // signalMap. The flag is written only after the loop finishes.
                for (key: String in userProperties.keys) {
                    Log.d(
                        customSignalManager.tag,
                        "setting existing user property as custom signal $key:${userProperties[key]}"
                    )
                    Log.d(
                        customSignalManager.tag,
                        "setting current session custom signal $key:${userProperties[key]}"
                    )
                    FirebaseRemoteConfig.getInstance()
                        .setCustomSignals(
                            CustomSignals.Builder().put(key, userProperties[key]!!).build()
                        )
                    customSignalManager.signalMap.put(key, userProperties[key]!!)
                }
                customSignalManager.localStorage?.setBoolean("ttpInitialCustomSignalsSent", true)
            }

            // The manager is created last, after the newUser property and the custom signals above
            // have been set.
            remoteConfigManager = RemoteConfigManager(map, mAppInfo, mLocalStorage, this)
        }

    }

}
