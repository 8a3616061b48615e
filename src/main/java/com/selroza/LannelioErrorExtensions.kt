/*
 * Turns each LanneLioError case into a readable message with one exhaustive when. Cases that may
 * lack a message fall back to a fixed label, while others append their cause's message or the
 * rejected link or path.
 */
package com.selroza

import com.lannelio.fplan.api.app.model.LanneLioError

fun LanneLioError.toMessage(): String {
    // PlanLoadingError returns its message with no fallback. PlanMessageError is the one case
    // whose cause is read null-safely, and it reports "Unknown" when that cause is null.
    return when (this) {
        is LanneLioError.InternalError -> message ?: "Internal error"
        is LanneLioError.DecodingError -> message ?: "Decoding error"
        is LanneLioError.DownloadingPlanError -> "Downloading plan error: ${cause.message}"
        is LanneLioError.LocationProviderError -> message ?: "Location provider error"
        is LanneLioError.InvalidExpoKey -> "Invalid expo key"
        is LanneLioError.InvalidPlanLink -> "Invalid plan link: $link"
        is LanneLioError.InvalidZipFilePath -> "Invalid zip file path: $path"
        is LanneLioError.PlanInfoRequestTimeout -> "Plan info request timeout"
        is LanneLioError.JavaScriptEvaluationError -> "JavaScript evaluation error: ${cause.message}"
        is LanneLioError.PlanLoadingError -> message
        is LanneLioError.PlanNavigationError -> "Plan navigation error: ${cause.message}"
        is LanneLioError.PlanDidTerminate -> "Plan did terminate"
        is LanneLioError.PlanMessageError -> "Plan message error: ${cause?.message ?: "Unknown"}"
    }
}
