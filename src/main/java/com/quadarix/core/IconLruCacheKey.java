/*
 * Carries an icon's id, source url, scale and size, along with a loader that rebuilds the icon,
 * and compares by id alone.
 */
package com.quadarix.core;

import android.graphics.Bitmap;

/**
 * The key of an icon in the memory cache: its id, where it came from, and how to make it again
 * once the cache has evicted it. Keys are equal when their ids are.
 */
final class IconLruCacheKey
{
    /**
     * Makes the icon's bitmap again.
     */
    interface Loader
    {
        Bitmap load();
    }

    private final String id;
    private final String url;
    private final float scale;
    private final MPIconSize size;
    private final Loader loader;

    /**
     * @param url   the icon's URL, or null when it did not come from one
     * @param scale the scale the icon was made at; null means 1
     * @param size  the icon's size before scaling
     */
    IconLruCacheKey( String id, String url, Float scale, MPIconSize size, Loader loader )
    {
        this.id = id;
        this.url = url;
        // A null scale is stored as 1, so callers of getScale get 1 for it.
        this.scale = scale != null ? scale : 1f;
        this.size = size;
        this.loader = loader;
    }

    String getId()
    {
        return id;
    }

    String getUrl()
    {
        return url;
    }

    float getScale()
    {
        return scale;
    }

    MPIconSize getSize()
    {
        return size;
    }

    Bitmap load()
    {
        return loader.load();
    }

    @Override
    public boolean equals( Object other )
    {
        // Only the id counts: two keys for the same id at different scales or sizes find the same
        // cache entry, and a miss uses the loader of the key passed to get. id must be non-null,
        // since equals and hashCode call methods on it.
        return other instanceof IconLruCacheKey && id.equals( ( (IconLruCacheKey) other ).id );
    }

    @Override
    public int hashCode()
    {
        return id.hashCode();
    }
}
