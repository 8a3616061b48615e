/*
 * Sends one error report as a JSON POST to a fixed endpoint on the IO dispatcher and returns a
 * LanneLioResult instead of throwing. A failure to open the connection, or to send, or an
 * unsuccessful status, each becomes an InternalError that carries the exception.
 */
package com.lannelio.fplan.network.planErrorRequest

import com.lannelio.fplan.api.app.model.LanneLioError
import com.lannelio.fplan.api.app.model.LanneLioResult
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

internal object PlanErrorRequest {

    private const val ENDPOINT = "https://app.error-reports.example/api/report-error"

    /**
     * encodeDefaults keeps default-valued fields such as osName in the JSON body, and
     * ignoreUnknownKeys affects only decoding.
     */
    private val json = Json {
        encodeDefaults = true
        ignoreUnknownKeys = true
    }

    suspend fun perform(model: PlanErrorRequestModel): LanneLioResult<Unit> = withContext(Dispatchers.IO) {
        val url = URL(ENDPOINT)
        val conn = try {
            (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 10_000
                readTimeout = 10_000
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=UTF-8")
            }
        } catch (e: Exception) {
            return@withContext LanneLioResult.failure(LanneLioError.InternalError(e, e.message))
        }
        try {
            val body = json.encodeToString(PlanErrorRequestModel.serializer(), model)
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            // A status outside 2xx becomes an IOException that the catch below wraps; for example,
            // a 404 with body "not found" gives "HTTP 404: not found", and a blank body gives just
            // "HTTP 404".
            if (code !in 200..299) {
                val err = runCatching { conn.errorStream?.bufferedReader(Charsets.UTF_8)?.readText() }.getOrNull()
                throw IOException("HTTP $code" + if (!err.isNullOrBlank()) ": $err" else "")
            }
            runCatching { conn.inputStream?.close() }
            LanneLioResult.success(Unit)
        } catch (e: Exception) {
            LanneLioResult.failure(LanneLioError.InternalError(e, e.message))
        } finally {
            // Runs on both success and failure, so the connection is always disconnected.
            runCatching { conn.errorStream?.close() }
            conn.disconnect()
        }
    }
}
