/*
 * A base for a download whose TaskState a subclass sets through setState, while other code reads
 * it with getState; the nested callbacks take no arguments and return nothing.
 */
package com.quadarix.core;

/**
 * A download the SDK runs, with the state it is in.
 */
abstract class DownloadTask
{
    /**
     * Runs before the download starts.
     */
    interface StartCallback
    {
        void run();
    }

    /**
     * Runs when the download is done.
     */
    interface FinishCallback
    {
        void run();
    }

    /**
     * Volatile, so a state set on the download's thread is seen at once by readers on other
     * threads.
     */
    private volatile TaskState state;

    /**
     * @return the state, or null before the task runs
     */
    TaskState getState()
    {
        return state;
    }

    protected void setState( TaskState state )
    {
        this.state = state;
    }
}
