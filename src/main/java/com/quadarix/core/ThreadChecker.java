/*
 * Guards blocking calls with a debug assertion that the current thread is not the main looper's.
 */
package com.quadarix.core;

/**
 * Checks that long work stays off the main thread.
 */
final class ThreadChecker
{
    private ThreadChecker()
    {
    }

    /**
     * Fails in developer mode, and logs otherwise, when called on the main thread.
     */
    static void checkThread()
    {
        MPDebugLog.Assert( !ThreadManager.isMainThread(), "This call must not run on the main thread" );
    }
}
