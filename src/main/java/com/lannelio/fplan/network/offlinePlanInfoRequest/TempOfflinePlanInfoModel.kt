/*
 * Holds the server's JSON reply, in which the file name and URL may be absent until the plan is
 * ready.
 */
package com.lannelio.fplan.network.offlinePlanInfoRequest

import kotlinx.serialization.Serializable

@Serializable
internal data class TempOfflinePlanInfoModel(
    val expoKey: String,
    val version: Int,
    val fileName: String? = null,
    val fileUrl: String? = null,
    val status: Int,
) {
    /**
     * Returns null when either file field is missing, or when building OfflinePlanInfoModel
     * throws, because runCatching turns that failure into null.
     */
    val offlinePlanInfo: OfflinePlanInfoModel?
        get() {
            val fileName = fileName ?: return null
            val fileUrl = fileUrl ?: return null

            return runCatching {
                OfflinePlanInfoModel(
                    expoKey = expoKey,
                    version = version,
                    fileName = fileName,
                    fileUrl = fileUrl,
                    status = status,
                )
            }.getOrNull()
        }
}
