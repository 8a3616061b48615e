/*
 * State lives in a private SharedPreferences file, with one string per data set id holding its
 * venue ids, plus a copy-on-write listener list. initialize must run before getInstance, which
 * returns null until then. Adding a data set returns its cache object at once and writes the store
 * entry only inside the download task's completion callback, just before the listeners are told
 * with SYNC_TYPE_DOWNLOADED.
 */
package com.quadarix.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the data sets that are cached on the device, across runs. A data set added is
 * downloaded on the SDK's sync thread, in turn with the data syncs, and counts as cached once that
 * is done; the sync listeners hear it then.
 */
public final class MPDataSetCacheManager
{
    private static MPDataSetCacheManager instance;

    private final SharedPreferences store;
    private final List<MPDataSetCacheSyncListener> listeners = new CopyOnWriteArrayList<>();

    private MPDataSetCacheManager( Context context )
    {
        store = context.getSharedPreferences( "com.quadarix.core.DataSetCaches", Context.MODE_PRIVATE );
    }

    public static synchronized void initialize( Context context )
    {
        if( instance == null ) {
            // The application context is kept so the singleton holds no activity; later calls keep
            // the first instance.
            instance = new MPDataSetCacheManager( context.getApplicationContext() );
        }
    }

    public static synchronized boolean isInitialized()
    {
        return instance != null;
    }

    /**
     * Must be initialized first.
     */
    public static synchronized MPDataSetCacheManager getInstance()
    {
        return instance;
    }

    /**
     * @return the cached data set, or null when it is not cached (or still downloading)
     */
    public MPDataSetCache getDataSetByID( String dataSetId )
    {
        // Stored as the venue ids, "<venue id>,<venue id>"; "" for the whole data set.
        String entry = store.getString( dataSetId, null );
        if( entry == null ) {
            return null;
        }
        // Reading an entry back: "a,b" gives venues [a, b]; "" gives no list, which MPDataSetCache
        // turns into an empty one.
        return new MPDataSetCache( dataSetId, entry.isEmpty() ? null : Arrays.asList( entry.split( "," ) ) );
    }

    /**
     * Caches the whole data set.
     */
    public MPDataSetCache addDataSetWithCachingScope( String dataSetId, MPDataSetCacheScope scope )
    {
        return addDataSetWithCachingScope( dataSetId, null, scope );
    }

    /**
     * Caches the data of some venues of the data set. The scope is the basic one, the only one
     * there is.
     */
    public MPDataSetCache addDataSetWithCachingScope( String dataSetId, List<String> venueIds, MPDataSetCacheScope scope )
    {
        MPDataSetCache cache = new MPDataSetCache( dataSetId, venueIds );
        TaskRunner.runOnSyncThread( () -> new DataSetDownloadTask( new MPDataSetCacheItem( cache ) ).execute( null, () -> {
            // Joining an empty venue list gives "", so a cache added with no venues and one added
            // with an empty list both read back as the whole data set.
            store.edit().putString( dataSetId, String.join( ",", cache.getVenueIds() ) ).apply();
            for( MPDataSetCacheSyncListener listener : listeners ) {
                listener.onDataSetCacheSynced( cache, MPDataSetCacheSyncListener.SYNC_TYPE_DOWNLOADED );
            }
        } ) );
        return cache;
    }

    public void addMPDataSetCacheSyncListener( MPDataSetCacheSyncListener listener )
    {
        // Removing first keeps a listener from being registered twice; the copy-on-write list lets
        // listeners change while a completion callback iterates over them.
        listeners.remove( listener );
        listeners.add( listener );
    }

    public void removeMPDataSetCacheSyncListener( MPDataSetCacheSyncListener listener )
    {
        listeners.remove( listener );
    }
}
