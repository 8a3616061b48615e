/*
 * Builds plan-view settings from a React Native ReadableMap. It picks a link from either a live
 * expo key or the latest downloaded plan for a key, copies the params map into raw parameters and
 * reads a debug flag. Missing settings or an unresolvable link yields null, so callers get a full
 * settings object or nothing.
 */
package com.selroza

import com.lannelio.fplan.api.app.LanneLioPlan
import com.lannelio.fplan.api.app.model.LanneLioLinkType
import com.lannelio.fplan.api.app.model.LanneLioPlanParameter
import com.facebook.react.bridge.ReadableMap

data class LannelioMapViewSettings(
    val link: LanneLioLinkType,
    val params: List<LanneLioPlanParameter>,
    val isDebugEnabled: Boolean
) {
    companion object {
        suspend fun fromSettings(settings: ReadableMap?): LannelioMapViewSettings? {
            if (settings == null) {
                return null
            }

            // expoKey takes priority, and downloadedExpoKey is read only when expoKey is absent or
            // null. If expoKey is present but blank, link becomes null and downloadedExpoKey is
            // never checked.
            val link: LanneLioLinkType? = if (settings.hasKey("expoKey") && !settings.isNull("expoKey")) {
                val expoKey = settings.getString("expoKey")
                if (expoKey.isNullOrBlank()) {
                    null
                } else {
                    // The key is trimmed, so " abc " becomes "abc".
                    LanneLioLinkType.ExpoKey(expoKey.trim())
                }
            } else if (settings.hasKey("downloadedExpoKey") && !settings.isNull("downloadedExpoKey")) {
                val downloadedExpoKey = settings.getString("downloadedExpoKey")
                if (downloadedExpoKey.isNullOrBlank()) {
                    null
                } else {
                    // The most recently downloaded plan for this key is used.
                    val plan = LanneLioPlan.downloader
                        .getDownloadedPlansInfo(downloadedExpoKey.trim())
                        .lastOrNull()

                    // When no plan has been downloaded for the key, link stays null and the whole
                    // result is null.
                    plan?.let { LanneLioLinkType.DownloadedPlanInfo(it) }
                }
            } else {
                null
            }

            // Without a link the settings are discarded, even if params or debugEnabled were
            // supplied.
            if (link == null) {
                return null
            }

            val params = mutableListOf<LanneLioPlanParameter>()
            if (settings.hasKey("params") && !settings.isNull("params")) {
                val paramsMap = settings.getMap("params")
                if (paramsMap != null) {
                    val iterator = paramsMap.keySetIterator()
                    while (iterator.hasNextKey()) {
                        val key = iterator.nextKey()
                        // Null entries are kept as Raw(key, null) rather than dropped. Every other
                        // entry is read with getString.
                        val value = if (paramsMap.isNull(key)) null else paramsMap.getString(key)
                        params.add(LanneLioPlanParameter.Raw(key, value))
                    }
                }
            }

            // Debug mode defaults to false when the key is absent or null.
            val debugEnabled = if (settings.hasKey("debugEnabled") && !settings.isNull("debugEnabled")) {
                settings.getBoolean("debugEnabled")
            } else {
                false
            }

            return LannelioMapViewSettings(
                link = link,
                params = params,
                isDebugEnabled = debugEnabled
            )
        }
    }
}
