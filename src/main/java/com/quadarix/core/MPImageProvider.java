/*
 * Loads images for the map on a background thread through TaskRunner: each request looks in
 * ResourceCache first, downloads only on a miss and caches what decodes. terminate sets a flag
 * that later requests read, so once it is set only cached images come back and every miss reports
 * an error.
 */
package com.quadarix.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.quadarix.core.errors.MIError;
import com.quadarix.core.errors.MIErrorEnum;

/**
 * Downloads images by url and keeps them in the {@link ResourceCache}.
 */
class MPImageProvider implements MPImageProviderInterface
{
    /**
     * Volatile so that background tasks see the write made by terminate on another thread.
     */
    private volatile boolean terminated;

    @Override
    public void loadImageAsync( String url, ImageReadyListener listener )
    {
        TaskRunner.runInBackground( () -> {
            Bitmap bitmap = ResourceCache.getImage( url );
            if( bitmap == null && !terminated ) {
                byte[] bytes = UrlClient.fetchBytes( new HttpRequest.HttpRequestBuilder( url ).build(), 8192 );
                bitmap = bytes != null ? BitmapFactory.decodeByteArray( bytes, 0, bytes.length ) : null;
                if( bitmap != null ) {
                    ResourceCache.putImage( url, bitmap );
                }
            }
            // Reached whatever the cache and the download gave, so the listener hears once per
            // call, on the background thread; a failed download and an undecodable image both come
            // back as NETWORK_ERROR.
            listener.onImageReady( bitmap, bitmap != null ? null : new MIError( MIErrorEnum.NETWORK_ERROR, "Could not load image: " + url ) );
        } );
    }

    @Override
    public void clearCache()
    {
        ResourceCache.clear();
    }

    /**
     * Images asked for after this are not downloaded.
     */
    void terminate()
    {
        terminated = true;
    }
}
