/*
 * Loads a solution's categories as a JSON array of MPCategory, from a string or a stream, and
 * wraps them in an MPCategoryCollection for CachedDataLoader. The fetch URL comes from the cache
 * directory and cache name, it is rebuilt when the cache name changes, and loadWithCallback
 * fetches from it.
 */
package com.quadarix.core;

import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

class CategoryCollectionLoader extends CachedDataLoader {

    CategoryCollectionLoader(WeakReference contextReference, String cacheDir, String cacheName) {
        super(contextReference, cacheDir, cacheName);
        this.useCompositeKey = true;
        this.cacheTag = "_categories_";
        this.timeoutSeconds = 1011;
        this.errorOnNoData = 1012;
        url = CacheKeys.forCategories(this.cacheDir, this.cacheName);
    }

    @Override
    protected void loadWithCallback(FetchResult callback) {
        load(url, callback);
    }

    @Override
    protected void setCacheName(String name) {
        this.cacheName = name;
        // Keeps the URL in step with the new cache name so the next loadWithCallback fetches from
        // it.
        this.url = CacheKeys.forCategories(cacheDir, cacheName);
    }

    @Override
    protected MPCategoryCollection decodeString(String data) {
        MPCategoryCollection categoryCollection = null;
        ArrayList<MPCategory> categories = MPJsonParser.parse(data, new TypeToken<ArrayList<MPCategory>>(){}.getType());
        // A null parse result is returned as a null collection, not an empty one.
        if( categories != null ) {
            categoryCollection = new MPCategoryCollection(categories);
        }
        return categoryCollection;
    }

    @Override
    protected MPCategoryCollection decodeStream(InputStream data) {
        MPCategoryCollection categoryCollection = null;
        ArrayList<MPCategory> categories = MPJsonParser.parse(data, new TypeToken<ArrayList<MPCategory>>(){}.getType());
        if( categories != null ) {
            categoryCollection = new MPCategoryCollection(categories);
        }
        return categoryCollection;
    }
}
