/*
 * Downloads a file with an HTTP GET on the IO dispatcher, streams it into a temporary file, then
 * reads that file back into memory as an OfflinePlanZipModel. Any exception, including an empty
 * download, becomes a DownloadingPlanError failure, and the temporary file is deleted on every
 * exit path.
 */
package com.lannelio.fplan.network.offlinePlanZipRequest

import com.lannelio.fplan.api.app.model.LanneLioError
import com.lannelio.fplan.api.app.model.LanneLioResult
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object OfflinePlanZipRequest {
    suspend fun performRequest(from: String): LanneLioResult<OfflinePlanZipModel> =
        withContext(Dispatchers.IO) {
            // Declared outside the try so the finally block can still delete the file when the
            // download throws.
            var tempFile: File? = null
            try {
                val connection = URL(from).openConnection() as HttpURLConnection
                connection.requestMethod = "GET"
                connection.connectTimeout = 10_000
                connection.readTimeout = 30_000

                val downloaded = File.createTempFile("lannelio_download_", ".zip")
                tempFile = downloaded

                connection.inputStream.use { input ->
                    downloaded.outputStream().buffered().use { output ->
                        val buffer = ByteArray(64 * 1024)
                        while (true) {
                            val read = input.read(buffer)
                            // read returns -1 at end of stream, and only the first read bytes of
                            // the buffer are valid, so the write is bounded by that count.
                            if (read == -1) break
                            output.write(buffer, 0, read)
                        }
                    }
                }

                if (downloaded.length() == 0L) {
                    throw IllegalStateException("Downloaded file is empty")
                }

                LanneLioResult.success(OfflinePlanZipModel(data = downloaded.readBytes()))
            } catch (e: Exception) {
                LanneLioResult.failure(LanneLioError.DownloadingPlanError(e))
            } finally {
                tempFile?.delete()
            }
        }
}
