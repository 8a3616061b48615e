/*
 * The contract behind the listener holders: one invoke that applies a function to the registered
 * listeners.
 */
package com.quadarix.core

/**
 * Calls each registered listener with the given invocation.
 */
internal interface ListenerInvoker<T, Y> {
    fun invoke(invocation: (T) -> Y)
}
