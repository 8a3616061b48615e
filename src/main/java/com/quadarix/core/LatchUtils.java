/*
 * Wraps CountDownLatch.await so that callers need not catch InterruptedException.
 */
package com.quadarix.core;

import java.util.concurrent.CountDownLatch;

/**
 * Waiting on latches.
 */
final class LatchUtils
{
    private LatchUtils()
    {
    }

    /**
     * Waits until the latch is down; an interrupt ends the wait and is kept on the thread.
     */
    static void await( CountDownLatch latch )
    {
        try {
            latch.await();
        } catch( InterruptedException e ) {
            // The interrupt flag is set again so later code can see it; after an interrupt the
            // caller cannot assume the count reached zero.
            Thread.currentThread().interrupt();
        }
    }
}
