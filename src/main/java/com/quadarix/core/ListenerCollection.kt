/*
 * Holds a set of listeners for subclasses to invoke. Each add, remove and clear locks on that set,
 * so calls from several threads do not interleave. The set ignores duplicates.
 */
package com.quadarix.core

internal abstract class ListenerCollection<T, Y> : ListenerInvoker<T, Y> {
    protected val listeners: MutableSet<T> = HashSet()

    /**
     * Returns false when the listener is already present; remove likewise returns false when it
     * was absent.
     */
    fun add(listener: T): Boolean {
        synchronized(listeners) {
            return listeners.add(listener)
        }
    }

    fun clear() {
        synchronized(listeners) {
            listeners.clear()
        }
    }

    fun remove(listener: T): Boolean {
        synchronized(listeners) {
            return listeners.remove(listener)
        }
    }
}
