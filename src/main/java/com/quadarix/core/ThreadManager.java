/*
 * Gives the SDK one shared set of executors, reached through static methods that call getInstance.
 * Work on the cached background pool may run in any order. Each of the data, sync and fetch
 * executors runs its tasks one at a time in posting order. The many background-named methods all
 * submit to the same pool. After shutdown, the next call builds a fresh manager with new threads,
 * while work already queued on the old executors still runs.
 */
package com.quadarix.core;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * The SDK's threads: the main thread, a pool for background work and single threads that keep
 * the order of data, sync and fetch work. shutdown() ends them; the next call makes new ones.
 */
class ThreadManager
{
    private static ThreadManager instance;

    private final Handler mainHandler = new Handler( Looper.getMainLooper() );
    private final ExecutorService background = Executors.newCachedThreadPool( new PriorityThreadFactory( android.os.Process.THREAD_PRIORITY_BACKGROUND ) );
    private final ExecutorService dataThread = Executors.newSingleThreadExecutor();
    private final ExecutorService syncThread = Executors.newSingleThreadExecutor();
    /**
     * The fetch thread is a named daemon: isOnFetchThread recognises it by the name, and the
     * daemon flag keeps it from holding the process open.
     */
    private final ExecutorService fetchThread = Executors.newSingleThreadExecutor( r -> {
        Thread t = new Thread( r, FETCH_THREAD_NAME );
        t.setDaemon( true );
        return t;
    } );

    private static final String FETCH_THREAD_NAME = "QuadaRixFetch";

    static synchronized ThreadManager getInstance()
    {
        if( instance == null ) {
            instance = new ThreadManager();
        }
        return instance;
    }

    void shutdown()
    {
        synchronized( ThreadManager.class ) {
            // The shared instance is cleared only while it is still this one, so shutting down an
            // old manager leaves a newer one in place.
            if( instance == this ) {
                instance = null;
            }
        }
        background.shutdown();
        dataThread.shutdown();
        syncThread.shutdown();
        fetchThread.shutdown();
    }

    static boolean isMainThread()
    {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    static boolean isOnFetchThread()
    {
        // Any thread with this name counts, since the check goes by name alone.
        return FETCH_THREAD_NAME.equals( Thread.currentThread().getName() );
    }

    static Thread newThread( Runnable runnable )
    {
        // The thread is returned unstarted.
        return new Thread( runnable );
    }

    static void runOnMainThread( Runnable runnable )
    {
        // On the main thread the work runs at once, before this returns; elsewhere it is queued on
        // the main looper.
        if( isMainThread() ) {
            runnable.run();
        } else {
            getInstance().mainHandler.post( runnable );
        }
    }

    static void runOnUiThread( Runnable runnable )
    {
        runOnMainThread( runnable );
    }

    static void runInBackground( Runnable runnable )
    {
        getInstance().background.execute( runnable );
    }

    static void execute( Runnable runnable )
    {
        runInBackground( runnable );
    }

    static void executeTask( Runnable task )
    {
        runInBackground( task );
    }

    static void runOnBackgroundThread( Runnable runnable )
    {
        runInBackground( runnable );
    }

    static void runOnWorkerThread( Runnable runnable )
    {
        runInBackground( runnable );
    }

    static void runOnIoThread( Runnable runnable )
    {
        runInBackground( runnable );
    }

    static Future<?> submit( Runnable runnable )
    {
        // The Future lets the caller wait for the work or cancel it.
        return getInstance().background.submit( runnable );
    }

    static void runOnDataThread( Runnable runnable )
    {
        getInstance().dataThread.execute( runnable );
    }

    static void runOnSyncThread( Runnable runnable )
    {
        getInstance().syncThread.execute( runnable );
    }

    static void runOnFetchThread( Runnable runnable )
    {
        getInstance().fetchThread.execute( runnable );
    }
}
