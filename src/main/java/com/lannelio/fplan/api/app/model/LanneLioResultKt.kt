package com.lannelio.fplan.api.app.model

/**
 * Вызывает колбэк [action] если результат — [LanneLioResult.Success].
 * Возвращает исходный результат.
 */
public inline fun <T> LanneLioResult<T>.onSuccess(action: (value: T) -> Unit): LanneLioResult<T> {
    // Since the function is inline, action may return from the caller's function, and then this
    // result is never returned.
    if (this is LanneLioResult.Success) action(value)
    // Returning the same instance lets onSuccess and onFailure chain on one result.
    return this
}

/**
 * Вызывает колбэк [action] если результат — [LanneLioResult.Failure].
 * Возвращает исходный результат.
 */
public inline fun <T> LanneLioResult<T>.onFailure(action: (error: LanneLioError) -> Unit): LanneLioResult<T> {
    if (this is LanneLioResult.Failure) action(error)
    return this
}

/**
 * Трансформирует [LanneLioResult.Success], пробрасывает [LanneLioResult.Failure] без изменений.
 */
public inline fun <T, R> LanneLioResult<T>.map(transform: (value: T) -> R): LanneLioResult<R> = when (this) {
    is LanneLioResult.Success -> LanneLioResult.success(transform(value))
    is LanneLioResult.Failure -> LanneLioResult.failure(error)
}
