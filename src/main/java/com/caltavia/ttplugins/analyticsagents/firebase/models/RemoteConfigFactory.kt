/*
 * Downloads feature files for every remote config entry whose key starts with "fileConfig_",
 * launching one async job per entry in the caller's scope and then awaiting them all. If any job
 * failed, the whole call fails with the exception of the last failed job. Otherwise the downloaded
 * cache is moved, under FeatureFileDownloader's lock, into a "featureFiles" folder in the app's
 * files directory, and each key is paired with its downloaded JSON. Scope cancellation is checked
 * before each launch and before and after awaiting.
 */
package com.caltavia.ttplugins.analyticsagents.firebase.models

import android.app.Activity
import android.content.Context
import android.util.Log
import com.caltavia.ttplugins.core.common.httpconnector.TTPHttpConnectorFactory
import com.caltavia.ttplugins.core.interfaces.TTPILocalStorage
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.ensureActive
import org.json.JSONObject

object RemoteConfigFactory {

    private const val TAG = "RemoteConfigFactory"

    suspend fun createFileConfigs(
        remoteConfigs: JSONObject,
        context: Activity,
        localStorage: TTPILocalStorage,
        connectorFactory: TTPHttpConnectorFactory,
        parentCoroutineContext: CoroutineScope
    ): Result<List<FeatureConfig>> {
        Log.d(TAG, "createFileConfigs: start download")
        // Entries whose value is not a JSON object return null from downloadFileConfig and are
        // dropped, so they yield no FeatureConfig; toList forces every job to be launched before
        // awaiting.
        val downloadResults = remoteConfigs.keys().asSequence()
            .filter { isFileConfigKey(it) }
            .mapNotNull {
                downloadFileConfig(
                    parentCoroutineContext,
                    remoteConfigs,
                    context,
                    localStorage,
                    connectorFactory,
                    it
                )
            }.toList()
        // Throws CancellationException if the scope was cancelled, so no cache is applied.
        parentCoroutineContext.ensureActive()
        Log.d(TAG, "createFileConfigs:: files downloaded, ctx is still active.")
        val awaitedResults = downloadResults.awaitAll()
        parentCoroutineContext.ensureActive()
        // With no matching keys the list is empty, nothing fails, and an empty success is returned
        // after the cache is still applied; with jobs two and three failing, job three's exception
        // is returned.
        if (awaitedResults.any { (_, result) -> result.isFailure }) {
            val failureException =
                awaitedResults.lastOrNull { (_, result) -> result.isFailure }?.let { (_, result) ->
                    result.exceptionOrNull() ?: Exception("Download error occurred")
                } ?: Exception("Download error occurred")
            return Result.failure(failureException)
        } else {
            val downloadPath = context.filesDir.path + File.separator + "featureFiles"
            val downloadDir = File(downloadPath)
            if (!downloadDir.exists()) downloadDir.mkdirs()
            // Moves the freshly downloaded files from the download cache into the feature files directory
            synchronized(FeatureFileDownloader.lock) {
                FeatureFileDownloader.applyCache(context, downloadDir)
            }
            // Every result succeeded here, so the empty JSONObject fallback only covers a
            // successful null value.
            val successfulDownloads = awaitedResults.map { (configName, result) ->
                FeatureConfig(configName, result.getOrNull() ?: JSONObject())
            }
            return Result.success(successfulDownloads)
        }
    }

    /**
     * Returns null when the value at configKey is not a JSON object; otherwise a job in the given
     * scope that pairs the key with its download result.
     */
    fun downloadFileConfig(
        parentCoroutineScope: CoroutineScope,
        remoteConfigs: JSONObject,
        context: Context,
        localStorage: TTPILocalStorage,
        connectorFactory: TTPHttpConnectorFactory,
        configKey: String
    ): Deferred<Pair<String, Result<JSONObject>>>? {
        // Checked before launching, so a cancelled scope throws instead of returning a job.
        parentCoroutineScope.ensureActive()
        val currConfig = remoteConfigs.optJSONObject(configKey) ?: return null
        return parentCoroutineScope.async {
            parentCoroutineScope.ensureActive()
            configKey to FeatureFileDownloader.downloadFeatureFiles(
                currConfig,
                context,
                localStorage,
                connectorFactory
            )
        }
    }

    /**
     * Case-sensitive prefix match: "fileConfig_levels" matches, "FileConfig_levels" does not.
     */
    fun isFileConfigKey(key: String): Boolean {
        return key.startsWith("fileConfig_")
    }
}
