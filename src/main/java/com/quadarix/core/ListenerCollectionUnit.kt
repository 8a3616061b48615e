/*
 * Fills in invoke for listener collections whose calls return Unit.
 */
package com.quadarix.core

/**
 * A listener set whose invocations return nothing.
 */
internal class ListenerCollectionUnit<T> : ListenerCollection<T, Unit>() {
    /**
     * Calls a copy of the set, so a listener may add or remove listeners while it runs.
     */
    override fun invoke(invocation: (T) -> Unit) {
        // The copy is taken under the listeners' lock and the calls run outside it, so a slow
        // listener does not hold the lock.
        val current = synchronized(listeners) { ArrayList(listeners) }
        current.forEach(invocation)
    }
}
