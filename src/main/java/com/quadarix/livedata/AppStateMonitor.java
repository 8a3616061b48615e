/*
 * Counts started activities from lifecycle callbacks and tells the listener only at the edges:
 * true at the first start, false when the count drops back to zero.
 */
package com.quadarix.livedata;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Tells whether the app is active: it is while at least one of its activities is started.
 */
class AppStateMonitor implements Application.ActivityLifecycleCallbacks
{
    /**
     * Told when the app becomes active or stops being so.
     */
    interface AppStateListener
    {
        void onApplicationStateChanged( boolean active );
    }

    private final AppStateListener listener;
    private int startedActivities;

    AppStateMonitor( AppStateListener listener )
    {
        this.listener = listener;
    }

    @Override
    public void onActivityStarted( Activity activity )
    {
        // E.g. A starts (1, true), B starts (2), A stops (1), B stops (0, false); a switch starts
        // the new activity before stopping the old, so no false is sent in between.
        if( ++startedActivities == 1 ) {
            listener.onApplicationStateChanged( true );
        }
    }

    @Override
    public void onActivityStopped( Activity activity )
    {
        // The guard keeps a stop without a matching start from driving the count below zero.
        if( startedActivities > 0 && --startedActivities == 0 ) {
            listener.onApplicationStateChanged( false );
        }
    }

    @Override
    public void onActivityCreated( Activity activity, Bundle savedInstanceState )
    {
    }

    @Override
    public void onActivityResumed( Activity activity )
    {
    }

    @Override
    public void onActivityPaused( Activity activity )
    {
    }

    @Override
    public void onActivitySaveInstanceState( Activity activity, Bundle outState )
    {
    }

    @Override
    public void onActivityDestroyed( Activity activity )
    {
    }
}
