/*
 * String keys grouped by area: preloaded plan info, settings, callback payloads and element
 * visibility.
 */
package com.selroza

object Keys {
    object PreloadedInfo {
        const val PRELOADED_ID = "preloadedId"
        const val DESCRIPTION = "description"
    }

    object Settings {
        /**
         * Holds the same string as Callback.EXPO_KEY, so either constant reads the same map entry.
         */
        const val EXPO_KEY = "expoKey"
        const val DOWNLOADED_EXPO_KEY = "downloadedExpoKey"
        const val PARAMS = "params"
        const val DEBUG_ENABLED = "debugEnabled"
    }

    object Callback {
        const val EXPO_KEY = "expoKey"
        const val STATUS = "status"
        const val ERROR = "error"
        const val DATA = "data"
    }

    object ElementsVisibility {
        const val HEADER = "header"
        const val CONTROLS = "controls"
        const val LEVELS = "levels"
        const val OVERLAY = "overlay"
    }
}
