/*
 * Loads a solution's locations data from a cache file or the network through the CachedDataLoader
 * hooks, and keeps the decoded LocationCollection2 in memCache. The memCache key is url, which
 * combines the cache dir, the cache name, the user roles and the solution id. New data is merged
 * into the collection already in memory through update, so its added, updated and deleted lists
 * describe the change. loadFromCacheOrFetch and requestFromNetwork set fromSerialized, which
 * decides how loadFromCache parses the cached file. updateAppliedRoles moves the collection to a
 * new key and triggers a content synchronization.
 */
package com.quadarix.core;

import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Processes cached or network responses for locations data,
 * notifying through a callback about the outcome.
 */
class LocationCache extends CachedDataLoader {
    /**
     * Set true by loadFromCacheOrFetch and false by requestFromNetwork; loadFromCache reads it to
     * choose parseStream over parseLocations.
     */
    boolean fromSerialized = false;
    /**
     * One-shot flag: the next getMemoryData call returns null and clears it, so exactly one memory
     * read bypasses memCache.
     */
    boolean skipCacheRead = false;
    /**
     * Roles last passed to updateAppliedRoles; setCacheName rebuilds the key from this field.
     */
    private List appliedRoles = null;
    private final String solutionId;

    /**
     * Prepares the loader for fetching or loading locations data from network or cache.
     *
     * @param weakContext : The context at the time of this call.
     * @param folder      : The cache folder where the locations data is stored.
     * @param key         : The cache key under which the locations data is stored.
     * @param solutionId  : The unique identifier for the solution associated with the locations.
     */
    LocationCache(WeakReference weakContext, String folder, String key, String solutionId) {
        super(weakContext, folder, key);
        this.useCompositeKey = true;
        this.cacheTag = "_locations_";
        this.timeoutSeconds = 1013;
        this.errorOnNoData = 1015;
        // url is both the memCache key and the address passed to load by loadWithCallback, so any
        // change to roles or name changes where data is stored and fetched.
        this.url = CacheKeys.createKey(cacheDir, cacheName, QuadaRix.getAppliedUserRoles(), solutionId);
        this.solutionId = solutionId;
    }

    @Override
    protected void putMemoryData(Object data) {
        LocationCollection2 collection = (LocationCollection2) data;
        storeCollection(collection);
    }

    @Override
    protected LocationCollection2 decodeStream(InputStream inputStream) {
        List incoming = (List) MPJsonParser.parse(inputStream, new TypeToken<ArrayList<MPLocation>>() {}.getType());
        // A non-null in-memory collection is updated in place rather than replaced, so the
        // instance already in memCache keeps receiving changes.
        LocationCollection2 collection = getMemoryData();

        // If parsing yields null, the current memory collection, possibly null, is returned
        // unchanged.
        if (incoming != null) {
            if( null != collection ) {
                collection.update(incoming);
            } else {
                collection = new LocationCollection2(incoming);
            }
        }
        return collection;
    }

    @Override
    protected void setCacheName(String value) {
        this.cacheName = value;
        url = CacheKeys.createKey(cacheDir, cacheName, appliedRoles, solutionId);
    }

    @Override
    protected LocationCollection2 decodeString(String content) {
        List incoming = (List) MPJsonParser.parse( content, new TypeToken<ArrayList<MPLocation>>(){}.getType() );
        LocationCollection2 collection = getMemoryData();
        if( incoming != null) {
            if (null != collection) {
                collection.update(incoming);
            } else {
                collection = new LocationCollection2(incoming);
            }
        }
        return collection;
    }

    @Override
    protected LocationCollection2 getMemoryData() {
        // Consumed here, so only the first read after updateAppliedRoles sees null.
        if (skipCacheRead) {
            skipCacheRead = false;
            return null;
        }
        return (LocationCollection2) memCache.get(url);
    }

    @Override
    protected LocationCollection2 loadFromCache() {
        String cacheFilePath = super.cacheFilePath();
        InputStream stream = super.openCachedStream(cacheFilePath);

        if (stream == null) {
            return null;
        } else {
            try {
                LocationCollection2 incoming;
                if (!fromSerialized) {
                    incoming = parseLocations(stream);
                } else {
                    incoming = (LocationCollection2) parseStream(stream);
                }

                stream.close();

                // A file that parses to null is deleted, so the next load does not read it again.
                if (incoming == null) {
                    StorageUtils.deleteFile(cacheFilePath, null);
                }

                return incoming;
            } catch (IOException | IllegalArgumentException | JsonIOException | JsonSyntaxException e) {
                // On a parse failure the file length is sampled, then sampled again after 10 ms.
                // If the file grew in between it is retried, otherwise it is treated as corrupt.
                cachedFileLength = StorageUtils.getFile(cacheFilePath, null).length();

                try {
                    Thread.sleep(10L);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                    // An interrupted wait retries at once, without comparing lengths.
                    return this.loadFromCache();
                }

                // The file may still be growing while it is being written; retry in that case
                if (cachedFileLength < StorageUtils.getFile(cacheFilePath, null).length()) {
                    return this.loadFromCache();
                } else {
                    // A file that did not grow yet failed to parse is removed, and null reports no
                    // cached data.
                    StorageUtils.deleteFile(cacheFilePath, null);
                    return null;
                }
            }
        }
    }

    @Override
    protected void loadWithCallback(FetchResult handler) {
        this.load(url, handler);
    }

    protected LocationCollection2 parseLocations(InputStream stream) {
        List incoming = (List) MPJsonParser.parse(stream, new TypeToken<ArrayList<MPLocation>>() {
        }.getType());
        if (incoming == null) {
            return null;
        } else {
            return new LocationCollection2(incoming);
        }
    }

    @Override
    protected void loadFromCacheOrFetch(String rawUrl, boolean read, boolean write) {
        fromSerialized = true;
        super.loadFromCacheOrFetch(rawUrl, read, write);
    }

    @Override
    protected void requestFromNetwork(String rawUrl, boolean read, boolean write) {
        fromSerialized = false;
        super.requestFromNetwork(rawUrl, read, write);
    }

    protected void storeCollection(LocationCollection2 collection) {
        memCache.put(url, collection);
    }

    protected boolean updateAppliedRoles(List roles) {
        // This local key shadows the field and is compared with the current one to detect a real
        // change.
        String url = CacheKeys.createKey(cacheDir, cacheName, roles, solutionId);

        if (!this.url.equals(url)) {
            this.appliedRoles = roles;
            // Read under the old key before url changes, so the existing collection can be carried
            // over.
            LocationCollection2 collection = getMemoryData();

            // Set after the read above, so it affects the first read made after this method
            // returns.
            this.skipCacheRead = true; // the next memory read returns null once
            this.url = url;

            // store the current collection under the new key
            if (collection != null) {
                this.storeCollection(collection);
            }

            // Triggers a reload, which decodes into the carried-over collection under the new key.
            QuadaRix.synchronizeContent(null);

            return true;
        }

        // Roles that produce the same key change nothing, and no synchronization is started.
        return false;
    }
}
