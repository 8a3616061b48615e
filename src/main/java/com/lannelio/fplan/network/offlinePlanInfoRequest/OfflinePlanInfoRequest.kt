/*
 * Fetches offline-plan info for an expo key by polling the plan server until the plan file is
 * ready. performRequest normalizes the key and calls performSingleRequest up to MAX_ATTEMPTS
 * times, waiting RETRY_DELAY_MS between calls. Each call makes one blocking GET on the IO
 * dispatcher and decodes the JSON into TempOfflinePlanInfoModel. A ready reply is copied into
 * OfflinePlanInfoModel and returned.
 */
package com.lannelio.fplan.network.offlinePlanInfoRequest

import com.lannelio.fplan.api.app.model.LanneLioError
import com.lannelio.fplan.api.app.model.LanneLioResult
import com.lannelio.fplan.utils.JsonUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import java.net.HttpURLConnection
import java.net.URL
import kotlin.text.Charsets

internal object OfflinePlanInfoRequest {

    suspend fun performRequest(
        expoKey: String
    ): LanneLioResult<OfflinePlanInfoModel> {
        // Trimming and lowercasing make " ABC " and "abc" request the same URL path, and a blank
        // key fails before any network call is made.
        val normalizedKey = expoKey.trim().lowercase()
        if (normalizedKey.isEmpty()) {
            return LanneLioResult.failure(LanneLioError.InvalidExpoKey)
        }

        var error: LanneLioError? = null
        // Poll until the server reports status 2 together with a file name and URL.
        repeat(MAX_ATTEMPTS) {
            when (val result = performSingleRequest(normalizedKey)) {
                is LanneLioResult.Success -> {
                    val model = result.value
                    // A ready reply needs status 2 and both nullable file fields; smart casts on
                    // these val properties let them be passed as non-null values.
                    if (model.status == 2 && model.fileName != null && model.fileUrl != null) {
                        return LanneLioResult.success(
                            OfflinePlanInfoModel(
                                expoKey = model.expoKey,
                                version = model.version,
                                fileName = model.fileName,
                                fileUrl = model.fileUrl,
                                status = model.status,
                            )
                        )
                    }
                }

                is LanneLioResult.Failure -> {
                    // A failed request is not retried: polling stops here and this error is
                    // returned.
                    error = result.error
                    return LanneLioResult.failure(error ?: LanneLioError.PlanInfoRequestTimeout)
                }
            }

            // The delay also runs after the last unready attempt, so running out of attempts takes
            // at least 240 × 1 000 ms = 240 s of waiting, plus the request time.
            delay(RETRY_DELAY_MS)
        }

        return LanneLioResult.failure(error ?: LanneLioError.PlanInfoRequestTimeout)
    }

    private suspend fun performSingleRequest(expoKey: String): LanneLioResult<TempOfflinePlanInfoModel> {
        return withContext(Dispatchers.IO) {
            val url = URL("https://app.floorplans.example/api/v2/expo-offline/$expoKey/get-or-create/latest")

            try {
                val connection = (url.openConnection() as HttpURLConnection).apply {
                    requestMethod = "GET"
                    connectTimeout = REQUEST_TIMEOUT_MS
                    readTimeout = REQUEST_TIMEOUT_MS
                }

                // HttpURLConnection throws from inputStream on HTTP error statuses, so those
                // responses also end up as DownloadingPlanError.
                val response = connection.inputStream.use { stream ->
                    stream.reader(Charsets.UTF_8).readText()
                }

                val model = JsonUtils.instance.decodeFromString<TempOfflinePlanInfoModel>(response)
                LanneLioResult.success(model)
            } catch (exception: Exception) {
                LanneLioResult.failure(LanneLioError.DownloadingPlanError(exception))
            }
        }
    }

    /**
     * Applied separately to connecting and to reading, so a single attempt can take about 20 s.
     */
    private const val REQUEST_TIMEOUT_MS = 10_000
    private const val RETRY_DELAY_MS = 1_000L
    private const val MAX_ATTEMPTS = 240
}
