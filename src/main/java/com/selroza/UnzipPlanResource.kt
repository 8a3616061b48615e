/*
 * Resolves a plan archive to a file path, imports it through the plan downloader and settles the
 * promise with the result. A name containing a slash is used as a path as it stands; otherwise the
 * zip asset is copied into app storage, and that copy is deleted in finally whether or not the
 * import succeeds.
 */
package com.selroza

import android.content.Context
import com.lannelio.fplan.api.app.LanneLioPlan
import com.lannelio.fplan.api.app.model.LanneLioResult
import com.facebook.react.bridge.Promise
import java.io.File
import java.io.FileOutputStream

internal suspend fun unzipPlanSuspend(resourceName: String, reactContext: Context, promise: Promise) {
    var tempFile: File? = null
    try {
        // A bare resource name refers to a bundled zip asset, which is copied to a temporary file first
        val path = if (resourceName.contains("/")) {
            resourceName
        } else {
            val assetFileName = "$resourceName.zip"
            val assetExists = try {
                // Only the asset root is searched, and a listing error counts as missing. For
                // example, "mall" is looked up as "mall.zip".
                reactContext.assets.list("")?.contains(assetFileName) ?: false
            } catch (_: Exception) { false }
            if (!assetExists) {
                promise.reject("FILE_NOT_FOUND", "Asset not found: $assetFileName")
                return
            }
            val tempOutputFile = File(reactContext.filesDir, assetFileName.substringAfterLast("/"))
            // The file is recorded before copying, so finally also deletes a copy that was only
            // partly written.
            tempFile = tempOutputFile
            reactContext.assets.open(assetFileName).use { inputStream ->
                FileOutputStream(tempOutputFile).use { outputStream ->
                    inputStream.copyTo(outputStream)
                }
            }
            tempOutputFile.absolutePath
        }

        // Success resolves with the string form of the value, and failure rejects with the error's
        // message.
        when (val result = LanneLioPlan.downloader.downloadPlanFromZip(path)) {
            is LanneLioResult.Success -> promise.resolve(result.value.toString())
            is LanneLioResult.Failure -> promise.reject("UNZIP_ERROR", result.error.toMessage())
        }
    } catch (e: Exception) {
        promise.reject("UNZIP_ERROR", e.message, e)
    } finally {
        tempFile?.delete()
    }
}
