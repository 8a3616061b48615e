package com.lannelio.fplan.ui

import com.lannelio.fplan.api.app.model.LanneLioError
import com.lannelio.fplan.api.app.model.LanneLioResult
import com.lannelio.fplan.utils.JsonUtils
import kotlinx.serialization.decodeFromString

inline fun <reified T> parseJsResult(raw: String?): LanneLioResult<T> {
    return try {
        // Null or blank input becomes a DecodingError, like any parse failure. This function never
        // throws.
        if (raw.isNullOrBlank()) throw IllegalArgumentException("Input JSON string is null or blank")

        LanneLioResult.success(JsonUtils.instance.decodeFromString<T>(raw))
    } catch (e: Throwable) {
        LanneLioResult.failure(LanneLioError.DecodingError(e, e.message))
    }
}
