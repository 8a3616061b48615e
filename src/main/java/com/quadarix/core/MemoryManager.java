/*
 * Responds to two of the platform's memory callbacks by calling ResourceCache.clear; configuration
 * changes are ignored.
 */
package com.quadarix.core;

import android.content.ComponentCallbacks2;
import android.content.res.Configuration;

/**
 * Frees the SDK's memory caches when the system runs low on memory.
 */
class MemoryManager implements ComponentCallbacks2
{
    @Override
    public void onTrimMemory( int level )
    {
        // RUNNING_LOW and every higher level clear the cache, including UI_HIDDEN and the
        // background levels; RUNNING_MODERATE keeps it.
        if( level >= TRIM_MEMORY_RUNNING_LOW ) {
            ResourceCache.clear();
        }
    }

    @Override
    public void onLowMemory()
    {
        ResourceCache.clear();
    }

    @Override
    public void onConfigurationChanged( Configuration newConfig )
    {
    }
}
