/*
 * Runs posted work one task at a time, in posting order, on a single thread named by the caller.
 */
package com.quadarix.core;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The render loop's own thread: posted work runs on it in order.
 */
final class RenderExecutor
{
    private final ExecutorService executor;

    RenderExecutor( String name )
    {
        // A daemon thread, so it never keeps the process alive.
        executor = Executors.newSingleThreadExecutor( runnable -> {
            Thread thread = new Thread( runnable, name );
            thread.setDaemon( true );
            return thread;
        } );
    }

    void post( Runnable runnable )
    {
        executor.execute( runnable );
    }
}
