/*
 * A callback interface that the cache manager calls, with the constant 2, when a data set's
 * download task completes.
 */
package com.quadarix.core;

/**
 * Told when a data set cache has been synchronized.
 */
public interface MPDataSetCacheSyncListener
{
    /**
     * The sync type of a data set whose files have all been downloaded.
     */
    int SYNC_TYPE_DOWNLOADED = 2;

    void onDataSetCacheSynced( MPDataSetCache dataSetCache, int syncType );
}
