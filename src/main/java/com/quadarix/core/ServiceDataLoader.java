/*
 * Loads one JSON section from the service or its cache through CachedDataLoader, parses it into
 * the given type and may wrap the result. The constructor fixes the url from key, section,
 * language and venue. setCacheName rebuilds that url for a new language, and loadWithCallback
 * always loads whatever url is current.
 */
package com.quadarix.core;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Type;

/**
 * Loads one section of the service's JSON (see {@link CacheKeys#forSection}) into the type given,
 * cached under the API key's folder.
 */
class ServiceDataLoader extends CachedDataLoader
{
    /**
     * Turns the parsed JSON into the loader's data; null stays null.
     */
    interface Wrapper
    {
        Object wrap( Object parsed );
    }

    private final String section;
    private final String venueId;
    private final Type type;
    private final Wrapper wrapper;

    ServiceDataLoader( WeakReference contextRef, String apiKey, String language, String section, String venueId, Type type, Wrapper wrapper )
    {
        super( contextRef, apiKey, language );
        this.section = section;
        this.venueId = venueId;
        this.type = type;
        this.wrapper = wrapper;
        // The tag is the section between underscores, for example "_venues_" for the venue loader.
        this.cacheTag = "_" + section + "_";
        this.url = CacheKeys.forSection( apiKey, section, language, venueId );
    }

    @Override
    protected void setCacheName( String language )
    {
        this.cacheName = language;
        this.url = CacheKeys.forSection( cacheDir, section, language, venueId );
    }

    private Object wrap( Object parsed )
    {
        // Without a wrapper the parsed value is returned as it is. QuadaRixLoader's venue loader,
        // for example, turns its parsed list into an MPVenueCollection here.
        return parsed == null || wrapper == null ? parsed : wrapper.wrap( parsed );
    }

    @Override
    protected Object decodeString( String jsonString )
    {
        return wrap( MPJsonParser.parse( jsonString, type ) );
    }

    @Override
    protected Object decodeStream( InputStream stream )
    {
        return wrap( MPJsonParser.parse( stream, type ) );
    }

    @Override
    protected void loadWithCallback( FetchResult callback )
    {
        load( url, callback );
    }
}
