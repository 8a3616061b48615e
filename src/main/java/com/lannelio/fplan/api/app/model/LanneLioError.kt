package com.lannelio.fplan.api.app.model

/**
 * Sealed, so a when over these errors needs no else branch, and any new subtype breaks such whens
 * until handled.
 */
sealed class LanneLioError {
 
    /**
     * the map has been terminated
     * */
    object PlanDidTerminate : LanneLioError()

    /**
     * data returned from js is not in expected format
     * */
    data class DecodingError(val cause: Throwable? = null, val message: String? = null) :
        LanneLioError()

    /**
     * link is not valid Expo floorplanner link
     * */
    data class InvalidPlanLink(val link: LanneLioLinkType) : LanneLioError()

    /** request for planInfo timed out */
    object PlanInfoRequestTimeout : LanneLioError()

    /**
     * An error occurred while loading the plan. Details are contained within the [message] parameter.
     * */
    data class PlanLoadingError(val message: String) : LanneLioError()

    data class DownloadingPlanError(val cause: Throwable) : LanneLioError()

    /**
     * An error occurred when trying to unzip the plan from the [path]
     * */
    data class InvalidZipFilePath(val path: String) : LanneLioError()

    data class PlanNavigationError(val cause: Throwable) : LanneLioError()

    /**
     * Both fields default to null, so handlers must accept either or both being absent.
     */
    data class LocationProviderError(val cause: Throwable? = null, val message: String? = null) :
        LanneLioError()

    /**
     * Cause and message may each be null.
     */
    data class InternalError(val cause: Throwable? = null, val message: String? = null) :
        LanneLioError()

    /**
     * Your expo key format or expo key plan directory is invalid.
     */
    object InvalidExpoKey : LanneLioError()

    /**
     * Unlike JavaScriptEvaluationError, cause here may be null.
     */
    data class PlanMessageError(val cause: Throwable? = null) : LanneLioError()
    data class JavaScriptEvaluationError(val cause: Throwable) : LanneLioError()
}
