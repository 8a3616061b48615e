/*
 * Holds a serializable plan key and version, builds a text id from them, and orders plans so keys
 * differing only in case fall back to version.
 */
package com.lannelio.fplan.api.downloader

import kotlinx.serialization.Serializable

/**
 * Метаданные загруженного плана.
 *
 * Реализует [Comparable] — планы сначала сортируются по регистронезависимому
 * [expoKey], затем по [version].
 */
@Serializable
public data class LanneLioDownloadedPlanInfo(
    val expoKey: String,
    val version: Int,
) : Comparable<LanneLioDownloadedPlanInfo> {

    /**
     * Expo key "Expo" with version 3 gives "Expo.v3", keeping case even where compareTo treats
     * keys as equal.
     */
    public val id: String
        get() = "$expoKey.v$version"

    public val description: String get() = id

    override fun compareTo(other: LanneLioDownloadedPlanInfo): Int =
        if (expoKey.equals(other.expoKey, ignoreCase = true)) {
            // Here "a" v2 sorts before "A" v5.
            version.compareTo(other.version)
        } else {
            expoKey.compareTo(other.expoKey, ignoreCase = true)
        }
}
