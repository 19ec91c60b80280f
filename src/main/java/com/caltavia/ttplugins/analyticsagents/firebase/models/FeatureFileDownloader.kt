/*
 * Downloads a zip named by a feature-files config, checks it against the config's MD5 checksum,
 * and unzips it into a cache folder under the app's files directory. downloadFeatureFiles reads
 * the url and checksum, then calls downloadAndUnzipFile. That first reuses earlier results when
 * every stored path still exists, and otherwise downloads, verifies and extracts. The entry paths
 * are saved in local storage under a key ending in the checksum, with the cache folder name
 * replaced by featureFiles. Those paths resolve only after applyCache has moved the cache contents
 * into the featureFiles directory.
 */
package com.caltavia.ttplugins.analyticsagents.firebase.models

import android.content.Context
import android.util.Log
import com.caltavia.ttplugins.core.common.TTPBreadCrumbs
import com.caltavia.ttplugins.core.common.TTPErrorCenter
import com.caltavia.ttplugins.core.common.TTPErrorCode
import com.caltavia.ttplugins.core.common.getObjectOrEmpty
import com.caltavia.ttplugins.core.common.httpconnector.TTPHttpConnectorFactory
import com.caltavia.ttplugins.core.interfaces.TTPILocalStorage
import org.json.JSONObject
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.HashMap
import java.util.zip.ZipFile
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

internal object FeatureFileDownloader {

    @JvmField
    val lock = Any()

    /**
     * Formats one byte as two lowercase hex digits: 0x0A gives "0a" and -1 gives "ff".
     */
    private fun toHex(byte: Byte): CharSequence {
        return "%02x".format(byte)
    }

    /**
     * Creates the cache folder on first use and returns its path. applyCache deletes the whole
     * folder, and the next call creates it again.
     */
    private fun getDownloadCacheDir(context: Context): String {
        val root = context.filesDir.path + File.separator + "downloadCache36738814"
        val folder = File(root)
        if (!folder.exists()) {
            folder.mkdirs()
        }
        return root
    }

    private suspend fun downloadFileInInternalStorage(
        url: String,
        md5: String,
        context: Context,
        httpConnectorFactory: TTPHttpConnectorFactory
    ): Result<String> = suspendCoroutine { continuation ->
        Log.d("FilesConfigDownloader", "downloadFileInInternalStorage: $url")

        // Takes the last path segment of the URL as the local file name, with spaces turned into
        // underscores and runs of dots collapsed. For example, "My Pack..zip" becomes
        // "My_Pack.zip". The file is then expected at that name inside the cache folder.
        val urlTokens = url.split(File.separator)
        val fileName = urlTokens.last().replace(" ", "_").replace("[.][.]+".toRegex(), ".")
        val fileDownloaded = httpConnectorFactory.createHttpConnector().startDownload(url, getDownloadCacheDir(context))
        val file = File(getDownloadCacheDir(context) + File.separator + fileName)

        // The result is resumed exactly once on every branch: download failure, missing file, bad
        // checksum, or success with the bare file name.
        if (!fileDownloaded) {
            Log.w("FilesConfigDownloader", "downloadFileInInternalStorage: file: $url failed failed to download.")
            continuation.resume(Result.failure(Exception("file download failed")))
        } else if (!file.exists()) {
            Log.w("FilesConfigDownloader", "downloadFileInInternalStorage: file: $url download success but file not found.")
            continuation.resume(Result.failure(Exception("file downloaded but not found")))
        } else {
            // Integer kilobytes. The limit 2048 * 1024 KB is 2,097,152 KB, and exceeding it only
            // logs a warning without failing.
            val fileSizeKb = file.length() / 1024
            if (fileSizeKb > 2048 * 1024) {
                Log.w("FilesConfigDownloader", "downloadFileInInternalStorage: file: $url is larger than max recommended file size.")
            }

            if (!isMd5Valid(file, md5)) {
                Log.w("FilesConfigDownloader", "downloadFileInInternalStorage: file: $url failed md5 validation, is corrupted.")
                TTPErrorCenter.sharedInstance().recordErrorCode(TTPErrorCode.File_Md5_Validation_Failed)
                continuation.resume(Result.failure(Exception("file md5 validation failed for $url")))
            } else {
                continuation.resume(Result.success(fileName))
            }
        }
    }

    /**
     * Streams the file through MD5 in 8 KB chunks and compares the lowercase hex digest with
     * expectedMd5 exactly. An uppercase expected value never matches, and any exception, such as a
     * missing file, yields false.
     */
    fun isMd5Valid(file: File, expectedMd5: String): Boolean {
        var result = false
        var fis: FileInputStream? = null
        try {
            val md = MessageDigest.getInstance("MD5")
            fis = FileInputStream(file)

            val dataBytes = ByteArray(1024 * 8)
            var nread: Int
            while (fis.read(dataBytes).also { nread = it } > 0) {
                md.update(dataBytes, 0, nread)
            }
            val mdbytes = md.digest()
            val md5 = mdbytes.joinToString("") { toHex(it) }
            result = md5 == expectedMd5
        } catch (e: Exception) {
            Log.w("FilesConfigDownloader", "validateMD5: file: failed to validate md5 because: ${e.message}.")
            TTPBreadCrumbs.reportNonFatalException(e)
        } finally {
            // Closing is attempted even after a read error, and a failure to close is ignored so
            // it cannot replace the result.
            runCatching {
                fis?.close()
            }
        }
        return result
    }

    private suspend fun downloadAndUnzipFile(
        url: String,
        md5: String,
        context: Context,
        localStorage: TTPILocalStorage,
        httpConnectorFactory: TTPHttpConnectorFactory
    ): Result<HashMap<String, String>> {
        Log.d("FilesConfigDownloader", "downloadAndUnzipFile: $url")
        Log.d("FilesConfigDownloader", "downloadAndUnzipFile: check if file is already downloaded: $url")

        // A stored record with no entries counts as not downloaded, because the check below also
        // requires a non-empty map.
        val localFilesLocations = getZipContentsLocationsIfAlreadyDownloaded(md5, localStorage)
        if (localFilesLocations != null && localFilesLocations.isNotEmpty()) {
            Log.d("FilesConfigDownloader", "downloadAndUnzipFile: file already downloaded, will use that; for file: $url")
            return Result.success(localFilesLocations)
        }

        val downloadResult = downloadFileInInternalStorage(url, md5, context, httpConnectorFactory)
        downloadResult.onSuccess { zipFileName ->
            val file = File(getDownloadCacheDir(context) + File.separator + zipFileName)
            // The extraction folder is the zip name with ".zip" removed, so "pack.zip" unpacks
            // into the "pack" folder beside it.
            var unzipFolderName = zipFileName.replace(".zip", "")
            val folderPath = getDownloadCacheDir(context) + File.separator + unzipFolderName

            val folderContentsLocations = HashMap<String, String>()
            val folderOut = File(folderPath)
            if (!folderOut.exists()) {
                folderOut.mkdirs()
            }
            try {
                ZipFile(file).use { zipFile ->
                    val destinationCanonicalPath = File(folderPath).canonicalPath + File.separator
                    for (ze in zipFile.entries().asSequence()) {
                        zipFile.getInputStream(ze).use { `is` ->
                            val fileName = folderPath + File.separator + ze.name
                            // skip entries whose path would leave the destination folder
                            if (!File(fileName).canonicalPath.startsWith(destinationCanonicalPath)) {
                                // Returns only from this entry's use block, so the loop goes on
                                // with the next entry and the skipped one is left out of the map.
                                return@use
                            }
                            if (!ze.isDirectory) {
                                val outFile = File(fileName)
                                outFile.parentFile?.mkdirs()
                                // Creating the file first is harmless if it already exists,
                                // because the FileOutputStream below truncates it.
                                outFile.createNewFile()
                                val fos = BufferedOutputStream(FileOutputStream(outFile))
                                val buffer = ByteArray(4096)
                                while (true) {
                                    val read = `is`.read(buffer)
                                    if (read == -1) {
                                        break
                                    }
                                    fos.write(buffer, 0, read)
                                }
                                fos.close()
                                // Maps the entry name as stored in the zip, for example
                                // "dir/a.json", to its absolute path in the cache. Directory
                                // entries are never recorded.
                                folderContentsLocations[ze.name] = fileName
                            } else {
                                File(fileName).mkdir()
                            }
                        }
                    }
                }
            } catch (e: Throwable) {
                Log.w("FilesConfigDownloader", "unzipFile: error unzipping file: ${e.message}")
                TTPErrorCenter.sharedInstance().recordErrorCode(TTPErrorCode.File_Unzip_Fail)
                TTPBreadCrumbs.reportNonFatalException(e)
                folderContentsLocations.clear()
            }
            // The downloaded zip is deleted whether extraction succeeded or not, while the
            // extracted folder stays in the cache.
            file.delete()
            // An unzip that throws partway discards the entries recorded before the error.
            // Failure is reported only when nothing at all was extracted.
            if (folderContentsLocations.isEmpty()) {
                Log.w("FilesConfigDownloader", "downloadAndUnzipFile: no unzipped files found")
                return Result.failure(Exception("failed to unzip file"))
            }
            return Result.success(folderContentsLocations)
        }
        downloadResult.onFailure {
            return Result.failure(it)
        }
        return Result.failure(Exception("json file object doesn't contain 'url' or 'md5checksum'"))
    }

    private fun getZipContentsLocationsIfAlreadyDownloaded(md5: String, localStorage: TTPILocalStorage): HashMap<String, String>? {
        try {
            // The record key includes the checksum, so a config with a new checksum never reuses
            // files saved for an older one.
            val downloadedZipsJson = localStorage.getString("downloaded_files_locations_key$md5")
            if (downloadedZipsJson != null) {
                val json = JSONObject(downloadedZipsJson)
                val downloadedZips = HashMap<String, String>()
                var allFilesFound = true
                for (key in json.keys()) {
                    // Stops at the first stored path that no longer exists and returns null, which
                    // forces a full re-download instead of returning a partial map.
                    if (!File(json.getString(key)).exists()) {
                        Log.w("FilesConfigDownloader", "getZipContentsLocationsIfAlreadyDownloaded: file ${json.getString(key)} not found in storage, will re-download zip")
                        allFilesFound = false
                        break
                    }
                    downloadedZips[key] = json.getString(key)
                }

                if (allFilesFound) {
                    return downloadedZips
                } else {
                    return null
                }
            } else {
                Log.w("FilesConfigDownloader", "getZipContentsLocationsIfAlreadyDownloaded: error getting saved files list, will re-download zip")
                return null
            }
        } catch (e: Throwable) {
            TTPBreadCrumbs.reportNonFatalException(e)
            Log.w("FilesConfigDownloader", "getZipContentsLocationsIfAlreadyDownloaded: error getting saved files list, will re-download zip")
            return null
        }
    }

    /**
     * Moves what the last downloads unzipped into the download cache over to featureFilesDir (where
     * the stored paths point), replacing folders of the same name, and empties the cache.
     */
    fun applyCache(context: Context, featureFilesDir: File) {
        // When the cache folder is missing, getDownloadCacheDir creates it empty, so nothing is
        // copied.
        val cache = File(getDownloadCacheDir(context))
        cache.listFiles()?.forEach { entry ->
            val target = File(featureFilesDir, entry.name)
            // The old target is removed before copying, so files left from a previous version of
            // the same folder do not survive alongside the new ones.
            target.deleteRecursively()
            entry.copyRecursively(target, overwrite = true)
        }
        // Removes the cache folder itself as well as its contents.
        cache.deleteRecursively()
    }

    suspend fun downloadFeatureFiles(
        filesConfigJson: JSONObject,
        context: Context,
        localStorage: TTPILocalStorage,
        httpConnectorFactory: TTPHttpConnectorFactory
    ): Result<JSONObject> {
        Log.d("FilesConfigDownloader", "downloadFeatureFiles: for config: $filesConfigJson")
        val mutableResultConfig = JSONObject()

        // optString returns "" for a missing key, so the emptiness check below covers both an
        // absent key and an absent parent object.
        val url = filesConfigJson.optJSONObject("parameters")?.optString("url")
        val md5 = filesConfigJson.optJSONObject("metadata")?.optString("md5checksum")
        if (url.isNullOrEmpty() || md5.isNullOrEmpty()) {
            Log.e("FilesConfigDownloader", "downloadFeatureFiles: Url and/or md5 not found")
            TTPErrorCenter.sharedInstance().recordErrorCode(TTPErrorCode.File_Download_Md5_Not_Found)
            // Without a url or checksum, a config that still has metadata succeeds with only that
            // metadata, and any other config fails.
            if (filesConfigJson.has("metadata")) {
                mutableResultConfig.put("metadata", getObjectOrEmpty(filesConfigJson, "metadata"))
                return Result.success(mutableResultConfig)
            }
            return Result.failure(Exception("Url and/or md5 not found"))
        }

        val downloadResult = downloadAndUnzipFile(url, md5, context, localStorage, httpConnectorFactory)
        downloadResult.onSuccess { files ->
            // replace the download cache folder name with featureFiles
            val updatedMap = HashMap<String, String>()
            for (key in files.keys) {
                // Rewrites each cache path to its featureFiles equivalent. For example,
                // ".../files/downloadCache36738814/pack/a.json" becomes
                // ".../files/featureFiles/pack/a.json".
                updatedMap[key] = files[key]?.replace("downloadCache36738814", "featureFiles") ?: ""
            }

            val downloadedFilesJSON = JSONObject()
            for ((key, value) in updatedMap) {
                // A failed put is swallowed, so a single bad entry does not abort saving the rest.
                runCatching {
                    downloadedFilesJSON.put(key, value)
                }
            }
            // The saved paths point into featureFiles. A later call reuses them only if applyCache
            // has moved the files there in the meantime.
            localStorage.setString("downloaded_files_locations_key$md5", downloadedFilesJSON.toString())

            for (key in updatedMap.keys) {
                runCatching {
                    mutableResultConfig.put(key, updatedMap[key]?.replace("downloadCache36738814", "featureFiles"))
                }
            }
        }
        downloadResult.onFailure { e ->
            Log.e("FilesConfigDownloader", "downloadFeatureFiles: Failed to download/unzip file: $e")
            TTPErrorCenter.sharedInstance().recordErrorCode(TTPErrorCode.File_Download_Fail)
            return Result.failure(e)
        }
        // Metadata is written last, so it overwrites any extracted entry that happens to be named
        // "metadata".
        if (filesConfigJson.has("metadata")) {
            mutableResultConfig.put("metadata", getObjectOrEmpty(filesConfigJson, "metadata"))
        }
        return Result.success(mutableResultConfig)
    }
}
