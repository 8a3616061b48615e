package com.quadarix.core;

import com.quadarix.core.errors.MIError;

/**
 * Told when an image is in the icon cache, by its key, or why it is not.
 */
interface ImageCallback
{
    /**
     * @param key   the image's key in the icon cache, or null on error
     * @param error null on success
     */
    void onResult( String key, MIError error );
}
