/*
 * Turns a LanneLioError into a log level, a one-line message and an optional throwable, then
 * writes that triple to Android's log. toLogParts chooses the details for each error subtype.
 * formatLogParts adds the presenter ID and plan link to them. logSdkError takes the resulting
 * triple and chooses which Log call to make, attaching a stack trace only when the debug flag is
 * set.
 */
package com.lannelio.fplan.utils

import android.util.Log

import com.lannelio.fplan.api.app.model.LanneLioError
import com.lannelio.fplan.api.app.model.LanneLioLinkType

import java.util.UUID

private fun formatLogParts(
    planLink: LanneLioLinkType,
    presenterId: UUID,
    message: String,
    details: String? = null
): String {
    // For example, label "InvalidZipFilePath" with details "path=/a.zip" gives "InvalidZipFilePath
    // | presenterId=<uuid>, link=<link>, path=/a.zip". If details are null or blank, the line ends
    // at the link.
    return buildString {
        append("$message | ")
        append("presenterId=$presenterId, ")
        append("link=$planLink")
        if (!details.isNullOrBlank()) append(", $details")
    }
}

/**
 * Every branch returns Log.ERROR. The subtypes that put null in the third slot are always logged
 * without a stack trace, even when debug is on.
 */
fun LanneLioError.toLogParts(
    presenterId: UUID,
    planLink: LanneLioLinkType
): Triple<Int, String, Throwable?> {
    // The when has no else, so it is exhaustive over LanneLioError, and a new subtype will not
    // compile without a branch here. DownloadingPlanError, JavaScriptEvaluationError,
    // PlanNavigationError and PlanMessageError take their details from cause?.message, not from
    // their own message. PlanLoadingError passes no throwable even though it has a message.
    return when (this) {
        is LanneLioError.InternalError -> Triple(
            Log.ERROR,
            formatLogParts(planLink, presenterId, "InternalError", details = message),
            cause
        )

        is LanneLioError.DecodingError -> Triple(
            Log.ERROR,
            formatLogParts(planLink, presenterId, "DecodingError", details = message),
            cause
        )

        is LanneLioError.DownloadingPlanError -> Triple(
            Log.ERROR,
            formatLogParts(planLink, presenterId, "DownloadingPlanError", details = cause?.message),
            cause
        )

        is LanneLioError.LocationProviderError -> Triple(
            Log.ERROR,
            formatLogParts(planLink, presenterId, "LocationProviderError", details = message),
            cause
        )

        is LanneLioError.InvalidExpoKey -> Triple(
            Log.ERROR,
            formatLogParts(planLink, presenterId, "InvalidExpoKey"),
            null
        )

        is LanneLioError.InvalidPlanLink -> Triple(
            Log.ERROR,
            formatLogParts(planLink, presenterId, "InvalidPlanLink", details = "invalid=$link"),
            null
        )

        is LanneLioError.InvalidZipFilePath -> Triple(
            Log.ERROR,
            formatLogParts(planLink, presenterId, "InvalidZipFilePath", details = "path=$path"),
            null
        )

        is LanneLioError.PlanInfoRequestTimeout -> Triple(
            Log.ERROR,
            formatLogParts(planLink, presenterId, "PlanInfoRequestTimeout"),
            null
        )

        is LanneLioError.JavaScriptEvaluationError -> Triple(
            Log.ERROR,
            formatLogParts(
                presenterId = presenterId,
                planLink = planLink,
                message = "JavaScriptEvaluationError",
                details = cause?.message
            ),
            cause
        )

        is LanneLioError.PlanLoadingError -> Triple(
            Log.ERROR,
            formatLogParts(
                presenterId = presenterId,
                planLink = planLink,
                message = "PlanLoadingError",
                details = this.message
            ),
            null
        )

        is LanneLioError.PlanNavigationError -> Triple(
            Log.ERROR,
            formatLogParts(
                presenterId = presenterId,
                planLink = planLink,
                message = "PlanNavigationError",
                details = this.cause?.message
            ),
            cause
        )

        is LanneLioError.PlanDidTerminate -> Triple(
            Log.ERROR,
            formatLogParts(
                presenterId = presenterId,
                planLink = planLink,
                message = "PlanDidTerminate",
                details = null
            ),
            null
        )

        is LanneLioError.PlanMessageError -> Triple(
            Log.ERROR,
            formatLogParts(
                presenterId = presenterId,
                planLink = planLink,
                message = "PlanMessageError",
                details = this.cause?.message
            ),
            cause
        )
    }
}

/**
 * Levels other than ERROR, WARN, INFO and DEBUG fall through to verbose.
 */
internal fun logSdkError(tag: String, parts: Triple<Int, String, Throwable?>, debug: Boolean) {
    val (level, msg, throwable) = parts
    // The throwable is attached only when debug is on and a throwable is present. Otherwise every
    // level logs the message alone.
    if (debug && throwable != null) {
        when (level) {
            Log.ERROR -> Log.e(tag, msg, throwable)
            Log.WARN -> Log.w(tag, msg, throwable)
            // INFO and DEBUG drop the throwable even in this branch, so only ERROR and WARN can
            // print a stack trace.
            Log.INFO -> Log.i(tag, msg)
            Log.DEBUG -> Log.d(tag, msg)
            else -> Log.v(tag, msg)
        }
    } else {
        when (level) {
            Log.ERROR -> Log.e(tag, msg)
            Log.WARN -> Log.w(tag, msg)
            Log.INFO -> Log.i(tag, msg)
            Log.DEBUG -> Log.d(tag, msg)
            else -> Log.v(tag, msg)
        }
    }
}
