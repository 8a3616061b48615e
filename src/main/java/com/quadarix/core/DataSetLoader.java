/*
 * Loads an MPDataSet. Its url comes from CacheKeys.buildUrl using the folder id (cacheDir), the
 * supplied collection and cacheName. Both JSON strings and streams are decoded through
 * MPJsonParser into MPDataSet.
 */
package com.quadarix.core;

import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Collection;

//-----------------------------
// CLASS : DataSetLoader
//-----------------------------

/** @exclude  */
class DataSetLoader extends CachedDataLoader
{
    private final Collection items;

    @Override
    protected void loadWithCallback( FetchResult cb )
    {
        // Passes the loader's own url, so overridingUrl equals url and the appUserRoleIds branch
        // in loadFromCacheOrFetch is skipped.
        load( url, cb );
    }

    /**
     * url is rebuilt with the new name, because cacheFilePath and the request both derive from
     * url.
     */
    @Override
    protected void setCacheName(String fileName) {
        this.cacheName = fileName;
        this.url = CacheKeys.buildUrl( cacheDir, items, cacheName);
    }

    DataSetLoader( WeakReference contextRef, String folderId, String cacheName,
                           Collection dataCollection )
    {
        super(contextRef, folderId, cacheName);
        this.cacheTag               = "_dataset_";
        this.items                  = dataCollection;
        this.useCompositeKey        = true;
        this.timeoutSeconds         = 10;
        this.errorOnNoData          = 11;
        this.url                    = CacheKeys.buildUrl( cacheDir, items, cacheName);
    }

    @Override
    protected MPDataSet decodeString( String jsonString )
    {
        return (MPDataSet) MPJsonParser.parse(jsonString, new TypeToken< MPDataSet >(){}.getType() );
    }

    @Override
    protected MPDataSet decodeStream( InputStream stream )
    {
        return (MPDataSet) MPJsonParser.parse(stream, new TypeToken< MPDataSet >(){}.getType() );
    }

}
