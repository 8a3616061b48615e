/*
 * Keeps a set of bit flags shared between threads in one AtomicInteger.
 */
package com.quadarix.core

import java.util.concurrent.atomic.AtomicInteger

/**
 * A set of bit flags that several threads may set, clear and read.
 */
internal class StateFlags {
    private val bits = AtomicInteger()

    /** Sets every bit of [flags]. */
    fun set(flags: Int) {
        // updateAndGet retries when another thread changes the value first, so concurrent sets
        // never lose a bit.
        bits.updateAndGet { it or flags }
    }

    /** Clears every bit of [flags]. */
    fun clear(flags: Int) {
        // Example: with bits 0b111, clear(0b010) leaves 0b101.
        bits.updateAndGet { it and flags.inv() }
    }

    /** @return true when every bit of [flags] is set */
    fun isSet(flags: Int): Boolean = bits.get() and flags == flags
}
