/*
 * Builds, for one data set cache, the list of HTTP requests whose responses fill it, each with a
 * destination file so the response is written to disk. The data set id serves as the API key in
 * every URL and as the folder the files go into, and the language is read when the list is built.
 */
package com.quadarix.core;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The downloads that fill a data set cache: the solution, venues and categories, and the
 * buildings, floors and locations of each kept venue (or of all), in the current language. Each
 * answer is saved where the SDK's loaders look for it offline.
 */
final class MPDataSetCacheItem
{
    private final MPDataSetCache cache;

    MPDataSetCacheItem( MPDataSetCache cache )
    {
        this.cache = cache;
    }

    List<HttpRequest> getDownloadRequests()
    {
        String apiKey = cache.getDataSetId();
        String language = QuadaRix.getLanguage();
        List<String> urls = new ArrayList<>();
        urls.add( CacheKeys.forSection( apiKey, "solution", null, null ) );
        urls.add( CacheKeys.forSection( apiKey, "venues", language, null ) );
        urls.add( CacheKeys.forCategories( apiKey, language ) );
        // An empty venue list means the whole data set, so a single null venue id is used, which
        // yields per-venue URLs for no particular venue; e.g. no venues give 3 + 3 = 6 requests,
        // and two venues give 3 + 6 = 9.
        List<String> venueIds = new ArrayList<>( cache.getVenueIds() );
        if( venueIds.isEmpty() ) {
            venueIds.add( null );
        }
        for( String venueId : venueIds ) {
            urls.add( CacheKeys.forBuildings( apiKey, language, venueId ) );
            urls.add( CacheKeys.forSection( apiKey, "floors", language, venueId ) );
            urls.add( CacheKeys.createKey( apiKey, language, null, venueId ) );
        }
        List<HttpRequest> requests = new ArrayList<>( urls.size() );
        for( String url : urls ) {
            // The file name is derived from the URL, so each response lands at a path fixed by its
            // URL under the data set's folder.
            File destination = StorageUtils.getFile( apiKey + File.separator + FileNames.fileName( url ), null );
            requests.add( new HttpRequest.HttpRequestBuilder( url ).setDestinationFile( destination ).build() );
        }
        return requests;
    }
}
