/*
 * Keeps house ad files under an app cache directory in three ways: it extracts the bundled zip
 * asset into ttp/houseads, reads cached JSON files, and promotes houseAds_new.json over
 * houseAds.json. unzipHouseAds and readFileAsJson move their file work onto Dispatchers.IO.
 * unzipFromAssets and swapNewJson run on the caller's thread. Extraction skips any entry whose
 * target already exists, so files from an earlier run are kept rather than overwritten.
 */
package com.caltavia.ttplugins.banners.utils.house_ads

import android.content.Context
import android.util.Log
import com.caltavia.ttplugins.core.common.TTPBreadCrumbs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipInputStream

object HouseAdsHelper {

    suspend fun unzipHouseAds(appCacheDir: String, context: Context?) {
        Log.d("HouseAdsFileUtils", "unZipHouseAds:: appCacheDir = $appCacheDir")
        // For example, an appCacheDir of /data/cache gives /data/cache/ttp/houseads.
        val outputDir = File("$appCacheDir/ttp/houseads")
        // With a null context nothing is extracted and the call returns normally.
        context?.let { ctx ->
            withContext(Dispatchers.IO) {
                unzipFromAssets(ctx, outputDir)
            }
        }
    }

    suspend fun readFileAsJson(cacheDir: String, fileName: String): JSONObject? {
        Log.d("HouseAdsFileUtils", "readFileAsJson:: cacheDir = $cacheDir, fileName = $fileName")
        return withContext(Dispatchers.IO) {
            val file = File("$cacheDir/$fileName")
            // A missing, empty or unparsable file all yield null, so callers can tell them apart
            // only from the log.
            if (!file.exists()) {
                Log.d("HouseAdsFileUtils", "readFileAsJson:: file ${file.name} does not exist")
                return@withContext null
            }
            val contents = file.readText()
            if (contents.isEmpty()) {
                Log.d("HouseAdsFileUtils", "readFileAsJson:: file ${file.name} is empty")
                return@withContext null
            }

            // runCatching turns the exception from the JSONObject constructor into null, but an
            // exception from readText above still propagates.
            return@withContext runCatching { JSONObject(contents) }.getOrNull() ?: run {
                Log.d("HouseAdsFileUtils", "readFileAsJson:: failed to parse contents from ${file.name}")
                null
            }
        }
    }

    fun unzipFromAssets(context: Context, outputDir: File) {
        Log.d("HouseAdsFileUtils", "unzipFromAssets:: assetZipPath = ttp/houseads/houseads.zip, outputDir = $outputDir")

        if (!outputDir.exists()) {
            outputDir.mkdirs()
        }

        // generateSequence ends at the first null from nextEntry, which marks the end of the
        // archive.
        context.assets.open("ttp/houseads/houseads.zip").use { inputStream ->
            ZipInputStream(inputStream).use { zipIn ->
                generateSequence { zipIn.nextEntry }
                    .forEach { entry ->
                        val newFile = File(outputDir, entry.name)
                        // return@forEach acts as a continue, so an existing file or directory is
                        // left untouched and the loop moves to the next entry.
                        if(newFile.exists()) {
                            Log.d("HouseAdsFileUtils", "unzipFromAssets:: file = ${newFile.name} already exists")
                            return@forEach
                        }
                        Log.d("HouseAdsFileUtils", "unzipFromAssets:: unzipping file = ${newFile.name}")

                        if (entry.isDirectory) {
                            newFile.mkdirs()
                        } else {
                            // Reject entries that would be written outside of the output directory
                            val canonicalPath = newFile.canonicalPath
                            val canonicalDir = outputDir.canonicalPath
                            // The appended separator keeps a sibling such as houseads2/x from
                            // passing as inside houseads.
                            if (!canonicalPath.startsWith(canonicalDir + File.separator)) {
                                // Throwing here ends the whole extraction, and the use blocks
                                // still close both streams.
                                throw SecurityException("Zip entry is outside of the target dir: ${entry.name}")
                            }

                            // Parent directories are created here because a file entry can come
                            // before its directory entry.
                            newFile.parentFile?.mkdirs()
                            // A write failure for one file is logged and reported, and extraction
                            // continues with the next entry.
                            try {
                                FileOutputStream(newFile).use { outputStream ->
                                    zipIn.copyTo(outputStream)
                                }
                            } catch (e: IOException) {
                                Log.e("HouseAdsFileUtils", "unzipFromAssets:: failed to write file: ${newFile.name}", e)
                                TTPBreadCrumbs.reportNonFatalException(e)
                            }
                        }
                        zipIn.closeEntry()
                    }
            }
        }
    }

    fun swapNewJson(cacheDir: String) {
        Log.d("HouseAdsFileUtils", "swapNewJson::")
        val houseAdsJsonFile = File("$cacheDir/houseAds.json")
        val newHouseAdsJsonFile = File("$cacheDir/houseAds_new.json")
        // Without a new file nothing happens. Otherwise the current file is deleted first so the
        // rename can take its name.
        if(newHouseAdsJsonFile.exists()) {
            houseAdsJsonFile.delete()
            newHouseAdsJsonFile.renameTo(houseAdsJsonFile)
        }
    }
}
