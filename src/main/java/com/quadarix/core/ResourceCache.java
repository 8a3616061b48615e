/*
 * Shares one process-wide, least-recently-used image cache keyed by url, through static get, put
 * and clear.
 */
package com.quadarix.core;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * The images the SDK keeps in memory by url, up to 16 MB.
 */
final class ResourceCache
{
    private static final LruCache<String, Bitmap> images = new LruCache<String, Bitmap>( 16 * 1024 * 1024 )
    {
        // Sizes are in bytes, so the limit of 16,777,216 is bytes: four bitmaps of 4,000,000 bytes
        // each fit, and a fifth evicts the least recently used.
        @Override
        protected int sizeOf( String url, Bitmap bitmap )
        {
            return bitmap.getByteCount();
        }
    };

    private ResourceCache()
    {
    }

    static Bitmap getImage( String url )
    {
        return images.get( url );
    }

    static void putImage( String url, Bitmap bitmap )
    {
        images.put( url, bitmap );
    }

    static void clear()
    {
        images.evictAll();
    }
}
