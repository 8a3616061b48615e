/*
 * Invokes the single held listener, if there is one, and drops it afterwards when constructed as
 * destructive.
 */
package com.quadarix.core

internal class ListenerSingletonBool<T>(private val destructive: Boolean) : ListenerSingleton<T>() {
    override fun invoke(invocation: (T?) -> Boolean) {
        listener?.let {
            // The Boolean that the invocation returns is ignored.
            invocation(it)
            if (destructive) {
                listener = null
            }
        }
    }
}
