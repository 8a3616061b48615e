/*
 * An Android LruCache whose entries are weighed by the given Sizer and whose misses are filled by
 * the key's own loader. So get on an evicted key makes the bitmap again and caches it.
 */
package com.quadarix.core;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * The icons kept in memory, up to a total weight; the least recently used go first. An icon asked
 * for after it went is made again by its key.
 */
final class IconLruCache<K extends IconLruCacheKey, V extends Bitmap> extends LruCache<K, V>
{
    /**
     * Weighs an entry.
     */
    interface Sizer<V>
    {
        int sizeOf( V value );
    }

    private final Sizer<V> sizer;

    IconLruCache( int maxSize, Sizer<V> sizer )
    {
        super( maxSize );
        this.sizer = sizer;
    }

    @Override
    protected int sizeOf( K key, V value )
    {
        // The weight must be in the same unit as maxSize; LruCache throws if it is negative.
        return sizer.sizeOf( value );
    }

    @SuppressWarnings( "unchecked" )
    @Override
    protected V create( K key )
    {
        // A null from the loader leaves the cache unchanged, and get then returns null.
        return (V) key.load();
    }
}
