/*
 * Represents a plan's lifecycle as initialization, loading with a percentage, ready or an error,
 * with a quick check for each state. Equality and hashing go through toString, so two statuses
 * match exactly when their rendered text does.
 */
package com.lannelio.fplan.api.app.model

sealed class LanneLioPlanStatus {
    object Ready : LanneLioPlanStatus()
    object Initialization : LanneLioPlanStatus()
    data class Loading(val percentage: Int) : LanneLioPlanStatus()
    data class Error(val error: LanneLioError) : LanneLioPlanStatus()

    val isError: Boolean get() = this is Error

    val isInitializing: Boolean get() = this === Initialization

    val isReady: Boolean
        get() = this === Ready

    // Without a progress value any loading state matches; otherwise the percentage must be equal.
    fun isLoading(progress: Int? = null): Boolean = when (this) {
        is Loading -> if (progress == null) true else progress == this.percentage
        else -> false
    }

    /**
     * Null for every state other than Loading.
     */
    val percentageProgress: Int? get() = (this as? Loading)?.percentage

    override fun toString(): String = when (this) {
        is Error -> "Error $error"
        is Initialization -> "Initialization"
        is Loading -> "Loading ${percentage}%"
        is Ready -> "Ready"
    }

    /**
     * Error values compare by the printed text of their errors, not by LanneLioError's own equals.
     */
    override fun equals(other: Any?): Boolean =
        other is LanneLioPlanStatus && this.toString() == other.toString()

    override fun hashCode(): Int = this.toString().hashCode()
}
