/*
 * Turns a parsed remote config into downloaded feature files, then reports readiness through
 * onReady. It asks RemoteConfigFactory for the file configs and stores them on the shared
 * RemoteConfigDataManager. Any failure is recorded in a BooleanRef that the caller also holds.
 * After a cancellation check it takes one of two paths. On success it builds, validates and
 * reports the merged config on the main thread. On failure it cleans up and reports
 * RC_PARSE_DOWNLOAD_UNZIP, first falling back to default or dumped config unless forceReload is
 * set.
 */
package com.caltavia.ttplugins.analyticsagents.firebase

import android.util.Log
import com.caltavia.ttplugins.analyticsagents.firebase.models.RemoteConfigFactory
import com.caltavia.ttplugins.core.common.httpconnector.TTPHttpConnectorFactory
import com.caltavia.ttplugins.core.interfaces.Analytics
import com.caltavia.ttplugins.core.stopwatch.Stopwatch
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

class ConfigLoadTask(
    private val config: org.json.JSONObject,
    private val manager: RemoteConfigDataManager,
    private val downloadFailed: Ref.BooleanRef,
    private val forceReload: Boolean,
    private val onReady: (Analytics.RemoteConfigError?) -> Unit
) {

    suspend fun run(scope: CoroutineScope) {
        val featuresResult = RemoteConfigFactory.createFileConfigs(
            config,
            manager.appInfo.activity,
            manager.localStorage,
            manager.serviceMap.getService(TTPHttpConnectorFactory::class.java),
            manager.scope
        )
        featuresResult.onSuccess { list ->
            manager.features = list
            Log.d(manager.logTag, "loadAndParseConfig:: files downloaded successfully")
        }
        val request = featuresResult.exceptionOrNull()
        request?.let {
            // The flag is shared by reference, so the caller sees the failure too. Nothing here
            // resets it, so a flag that was already true before run also leads into the failure
            // branch.
            downloadFailed.element = true
            Log.e(manager.logTag, "loadAndParseConfig:: files failed to download because of $it")
        }

        Stopwatch.stopwatchInstance.stop("RCParseDownload")
        Log.d(manager.logTag, "loadAndParseConfig:: files downloaded.")
        // Throws CancellationException if the scope was cancelled during the download, so no
        // config is merged and onReady is not called.
        scope.ensureActive()
        if (downloadFailed.element) {
            val notifyFailure: () -> Unit = {
                notifyConfigReady(onReady)
            }

            // With forceReload, the merged config is still built and validated from what the
            // manager already holds, and the error is reported directly. This branch runs on the
            // current dispatcher, not Main.
            if (forceReload) {
                manager.cancelAndClean()
                val completeConfig = manager.getMergedConfig()
                Log.d(manager.logTag, "loadAndParseConfig:: final config ready: $completeConfig")
                completeConfig.keys().forEach { key ->
                    val value = completeConfig.get(key)
                    Log.d(manager.logTag, "final config ready for key: $key, value: $value")
                }
                manager.validateConfigs()
                notifyFailure()
            } else {
                Log.e(manager.logTag, "cancelAndReset::")
                manager.cancelAndClean()
                // loadDefaultOrDumped is handed notifyFailure, so reporting the error is left to
                // that fallback load.
                manager.loadDefaultOrDumped(notifyFailure)
            }
        } else {
            // Merging, validation and the success callback all run on the main thread.
            withContext(Dispatchers.Main) {
                val completeConfig = manager.getMergedConfig()
                Log.d(manager.logTag, "loadAndParseConfig:: final config ready: $completeConfig")
                completeConfig.keys().forEach { key ->
                    val value = completeConfig.get(key)
                    Log.d(manager.logTag, "final config ready for key: $key, value: $value")
                }
                manager.validateConfigs()
                onReady(null)
            }
        }
    }

    companion object {
        private fun notifyConfigReady(function: (Analytics.RemoteConfigError?) -> Unit) {
            function(Analytics.RemoteConfigError.RC_PARSE_DOWNLOAD_UNZIP)
        }
    }
}
