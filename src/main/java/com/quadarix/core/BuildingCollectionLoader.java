/*
 * Loads a solution's buildings as a JSON array of MPBuilding, from a string or a stream, and wraps
 * them in an MPBuildingCollection kept in the memory cache inherited from CachedDataLoader. The
 * fetch URL comes from the cache directory, cache name and solution id, and is rebuilt whenever
 * the cache name changes. Collections are stored through cacheBuildingCollection, which skips one
 * equal to the cached one. clearMemory releases every cached building before it empties the cache.
 */
package com.quadarix.core;

import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

class BuildingCollectionLoader extends CachedDataLoader {

    private final String solutionId;

    BuildingCollectionLoader(WeakReference contextReference, String cacheDir, String cacheName, String solutionId) {
        super(contextReference, cacheDir, cacheName);
        this.useCompositeKey = true;
        this.cacheTag = "_buildings_";
        this.timeoutSeconds = 1009;
        this.errorOnNoData = 1010;
        this.solutionId = solutionId;
        // Built after the base constructor has run, from the cacheDir and cacheName fields rather
        // than from the parameters.
        url = CacheKeys.forBuildings(this.cacheDir, this.cacheName, solutionId);
    }

    @Override
    protected void putMemoryData(Object dataObject) {
        cacheBuildingCollection((MPBuildingCollection) dataObject);
    }

    @Override
    protected void setCacheName(String name) {
        this.cacheName = name;
        // Rebuilds the URL so later loads follow the new cache name; the solution id stays the one
        // given at construction.
        this.url = CacheKeys.forBuildings(cacheDir, cacheName, solutionId);
    }

    @Override
    protected MPBuildingCollection decodeString(String data) {
        MPBuildingCollection buildingCollection;
        ArrayList<MPBuilding> buildings = MPJsonParser.parse(data, new TypeToken<ArrayList<MPBuilding>>() { }.getType());
        // A null parse result gives a null collection rather than an empty one.
        if(buildings != null) {
            buildingCollection = new MPBuildingCollection(buildings);
        } else {
            buildingCollection = null;
        }
        return buildingCollection;
    }

    @Override
    protected void loadWithCallback(FetchResult callback) {
        load(url, callback);
    }

    @Override
    protected MPBuildingCollection decodeStream(InputStream data) {
        MPBuildingCollection buildingCollection;
        ArrayList<MPBuilding> buildings = MPJsonParser.parse(data, new TypeToken<ArrayList<MPBuilding>>() { }.getType());
        if(buildings != null) {
            buildingCollection = new MPBuildingCollection(buildings);
        } else {
            buildingCollection = null;
        }
        return buildingCollection;
    }

    protected void cacheBuildingCollection(MPBuildingCollection buildings) {
        String key = getCacheKey();
        MPBuildingCollection collection = (MPBuildingCollection)memCache.get(key);
        boolean bPutBuildings;
        // An entry that isSameAs the new collection is kept, so the cached instance is replaced
        // only when no entry exists for the key or the content differs.
        if( collection != null ) {
            bPutBuildings = !collection.isSameAs(buildings);
        } else {
            bPutBuildings = true;
        }
        if( bPutBuildings ) {
            memCache.put(key, buildings);
        }
    }

    @Override
    protected void clearMemory() {

        if(memCache != null) {

            for(Map.Entry<String, MPBuildingCollection> entry : (Set<Map.Entry<String, MPBuildingCollection>>)memCache.entrySet()){

                MPBuildingCollection buildingCollection = entry.getValue();
                // Releases each building, walking the list from its last index down to 0, before
                // the whole map is cleared.
                for (int i = buildingCollection.buildingList.size()-1; i >= 0; i--) {
                    buildingCollection.buildingList.get(i).release();
                }
            }
            memCache.clear();
        }
    }
}
