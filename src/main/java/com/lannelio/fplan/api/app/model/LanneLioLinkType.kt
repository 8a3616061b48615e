/*
 * Models a link to a plan as either a downloaded plan info or an expo key, serialized
 * polymorphically under the names "downloadedPlanInfo" and "expoKey".
 */
package com.lannelio.fplan.api.app.model

import com.lannelio.fplan.api.downloader.LanneLioDownloadedPlanInfo
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed class LanneLioLinkType {
    @Serializable
    @SerialName("downloadedPlanInfo")
    data class DownloadedPlanInfo(val info: LanneLioDownloadedPlanInfo) : LanneLioLinkType()

    @Serializable
    @SerialName("expoKey")
    data class ExpoKey(val key: String) : LanneLioLinkType()

    /**
     * Equality and hashing both use this text, so ExpoKey("x") equals a DownloadedPlanInfo whose
     * description is "X".
     */
    val description: String
        get() = when (this) {
            is ExpoKey -> key
            is DownloadedPlanInfo -> info.description
        }

    // Link types are considered equal when their descriptions match, ignoring case.
    override fun equals(other: Any?): Boolean =
        this === other || other is LanneLioLinkType && description.equals(other.description, ignoreCase = true)

    /**
     * Lowercasing gives equal hashes to descriptions that the case-insensitive equals treats as
     * equal.
     */
    override fun hashCode(): Int = description.lowercase().hashCode()
}
