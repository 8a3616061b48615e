/*
 * Encodes and decodes JSON with the shared JsonUtils setup, taking the type from the reified
 * parameter.
 */
package com.lannelio.fplan.utils

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

internal inline fun <reified T> T?.jsonString(): String = JsonUtils.instance.encodeToString(this)

internal inline fun <reified T> String?.decodeOrThrow(): T {
    // Null or blank input throws here, and malformed JSON throws from decodeFromString.
    return if (this.isNullOrBlank()) {
        throw IllegalArgumentException("Input JSON string is null or blank")
    } else {
        JsonUtils.instance.decodeFromString<T>(this)
    }
}

/**
 * Null input and any decoding exception both give null.
 */
internal inline fun <reified T> String?.decodeOrNull(): T? = runCatching {
    this?.let { JsonUtils.instance.decodeFromString<T>(this) }
}.getOrNull()
