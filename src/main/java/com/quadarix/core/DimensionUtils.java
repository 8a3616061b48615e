/*
 * Converts dp to pixels with the device's screen density, and rewrites URLs of the SDK's image
 * service to ask for a given size and fit. URLs that do not match MPConstants.IMAGE_ENDPOINT pass
 * through unchanged, so only that service is asked to resize.
 */
package com.quadarix.core;

import android.content.res.Resources;
import android.net.Uri;

/**
 * Converts sizes between dp and pixels, and asks the image service for images of a size.
 */
final class DimensionUtils
{
    private DimensionUtils()
    {
    }

    /**
     * @return the screen's pixels per dp
     */
    static float getDensity()
    {
        // System resources give the device's display metrics without any Context, so this works
        // before the SDK has one.
        return Resources.getSystem().getDisplayMetrics().density;
    }

    /**
     * @return the size in dp as whole pixels
     */
    static int toPixels( float dp )
    {
        // Example: 24 dp at density 2.625 is 63 pixels after rounding.
        return Math.round( dp * getDensity() );
    }

    /**
     * @return the URL of the image at the given size in pixels: for an image of the SDK's image
     * service, with the size asked for (0 leaves that side as it is); any other URL as it is; null
     * when the URL is none
     */
    static String getScaledImageUrl( String url, int height, int width, BitmapUtils.ScaleMode scaleMode )
    {
        if( url == null || url.isEmpty() ) {
            return null;
        }
        if( !MPConstants.IMAGE_ENDPOINT.matcher( url ).matches() || ( height <= 0 && width <= 0 ) ) {
            return url;
        }
        Uri.Builder builder = Uri.parse( url ).buildUpon();
        if( width > 0 ) {
            builder.appendQueryParameter( "width", Integer.toString( width ) );
        }
        if( height > 0 ) {
            builder.appendQueryParameter( "height", Integer.toString( height ) );
        }
        // Parameters are appended to any existing query. Example: width 64 and height 0 give
        // "...?width=64&fit=contain".
        return builder.appendQueryParameter( "fit", scaleMode.getValue() ).build().toString();
    }
}
