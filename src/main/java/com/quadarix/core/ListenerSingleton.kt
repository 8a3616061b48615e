/*
 * A holder for one nullable listener: setting listener replaces any earlier one, and subclasses
 * supply invoke.
 */
package com.quadarix.core

/**
 * Holds at most one listener; the invocation gets it and answers whether it was handled.
 */
internal abstract class ListenerSingleton<T> : ListenerInvoker<T?, Boolean> {
    var listener: T? = null
}
