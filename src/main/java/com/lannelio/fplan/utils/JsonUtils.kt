/*
 * Holds the shared Json setup: default values are encoded, null properties are left out, and
 * unknown keys are skipped when decoding.
 */
package com.lannelio.fplan.utils

import kotlinx.serialization.json.Json

internal object JsonUtils {
    val instance: Json = Json {
        encodeDefaults = true
        explicitNulls = false
        ignoreUnknownKeys = true
    }
}
