package com.quadarix.mapbox.internal

import java.util.concurrent.CountDownLatch

/**
 * Blocks until the latch has been counted down to zero.
 */
internal class LatchAwaitLambda(private val latch: CountDownLatch) {
    fun invoke() {
        // Waits without a timeout, returning only once every count is consumed.
        latch.await()
    }
}
