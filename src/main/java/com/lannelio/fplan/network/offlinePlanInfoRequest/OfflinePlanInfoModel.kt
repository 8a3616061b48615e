/*
 * Serializable record describing a downloadable offline plan, which can derive a
 * LanneLioDownloadedPlanInfo from just its expoKey and version.
 */
package com.lannelio.fplan.network.offlinePlanInfoRequest

import com.lannelio.fplan.api.downloader.LanneLioDownloadedPlanInfo
import kotlinx.serialization.Serializable

@Serializable
data class OfflinePlanInfoModel(
    val expoKey: String,
    val version: Int,
    val fileName: String,
    val fileUrl: String,
    val status: Int
) {
    val lanneLioDownloadedPlanInfo get() =
        LanneLioDownloadedPlanInfo(expoKey, version)
}
