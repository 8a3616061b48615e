/*
 * Lets the display-rule and icon code get images without knowing where they come from. An
 * implementation only has to provide clearCache, but without its own loadImageAsync every request
 * fails.
 */
package com.quadarix.core;

import android.graphics.Bitmap;

import com.quadarix.core.errors.MIError;

/**
 * Loads the images that display rules and icons name by url.
 */
public interface MPImageProviderInterface
{
    /**
     * Gets a loaded image, or the error that kept it from loading.
     */
    interface ImageReadyListener
    {
        void onImageReady( Bitmap bitmap, MIError error );
    }

    /**
     * Loads the image; the listener hears on a background thread. This default has no images.
     */
    default void loadImageAsync( String url, ImageReadyListener listener )
    {
        // Answers at once on the caller's own thread, not on a background one.
        listener.onImageReady( null, new MIError( 20, "No image provider" ) );
    }

    /**
     * Drops the images kept.
     */
    void clearCache();
}
