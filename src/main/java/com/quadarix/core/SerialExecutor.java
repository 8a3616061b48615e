package com.quadarix.core;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the given tasks one after another on a single background thread.
 * @exclude
 */
class SerialExecutor
{
    private final ExecutorService executorService;


    //-----------------------------------------------------------------------------------------------
    // Constructor
    //-----------------------------------------------------------------------------------------------

    SerialExecutor()
    {
        // A single thread runs tasks strictly in submission order, never two at once. Nothing here
        // shuts it down.
        executorService = Executors.newSingleThreadExecutor();
    }


    //-----------------------------------------------------------------------------------------------
    // execute
    //-----------------------------------------------------------------------------------------------

    /**
     * @param r  the runnable task
     */
    void execute( Runnable r )
    {
        // Returns at once; the task runs later on that thread.
        executorService.execute( r );
    }

}
