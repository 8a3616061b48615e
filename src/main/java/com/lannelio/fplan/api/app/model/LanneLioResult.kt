package com.lannelio.fplan.api.app.model

/**
 * Обёртка результата аналогичная kotlin.Result, но с типизированной ошибкой.
 */
sealed class LanneLioResult<out T> {
    data class Success<T>(val value: T) : LanneLioResult<T>()
    /**
     * Failure extends LanneLioResult<Nothing>, and T is covariant, so one Failure fits any
     * LanneLioResult<T>.
     */
    data class Failure(val error: LanneLioError) : LanneLioResult<Nothing>()

    val isSuccess: Boolean get() = this is Success<*>
    val isFailure: Boolean get() = this is Failure

    /**
     * Returns null for a Failure and also for a Success holding null.
     */
    fun getOrNull(): T? = (this as? Success<T>)?.value
    fun errorOrNull(): LanneLioError? = (this as? Failure)?.error

    companion object {
        fun <T> success(value: T): LanneLioResult<T> = Success(value)
        fun failure(error: LanneLioError): LanneLioResult<Nothing> = Failure(error)
    }
}
