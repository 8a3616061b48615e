/*
 * Static helpers for the map's drawing: lightening a hex color toward white, turning a bearing
 * relative to the camera, reading the screen's pixel size, handing out palette colors in rotation,
 * and formatting coordinates. The palette counter is the only shared state, and it is atomic, so
 * concurrent callers never get the same step twice.
 */
package com.quadarix.core;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.util.DisplayMetrics;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Small helpers of the map's drawing: colors, bearings, the screen's size, and text forms of
 * values.
 */
final class ColorUtil
{
    /**
     * The colors handed out in turn to new locations.
     */
    private static final int[] PALETTE = {
            0xFF3071D9, 0xFFEF6CCE, 0xFF22A06B, 0xFFF5A623, 0xFF8E44AD, 0xFF16A3B8, 0xFFD0021B, 0xFF7A8B99
    };
    /**
     * A global counter across all callers; each call moves the rotation on by one.
     */
    private static final AtomicInteger nextColorIndex = new AtomicInteger();

    private ColorUtil()
    {
    }

    /**
     * Lightens a color: the factor moves its lightness that share of the way to white, so 0 keeps
     * it and 1 makes it white.
     *
     * @return the color as "#RRGGBB", or null when the factor or color is missing or the color is
     * not one
     */
    static String adjustLightness( Float factor, String color )
    {
        if( factor == null || color == null ) {
            return null;
        }
        int argb;
        try {
            argb = Color.parseColor( color );
        } catch( IllegalArgumentException e ) {
            return null;
        }
        // The factor is clamped to 0..1, so 2 acts like 1. Example: black with 0.5 gives 127.5 per
        // channel, which rounds to 128, so the result is "#808080".
        float f = Math.max( 0f, Math.min( 1f, factor ) );
        int r = Math.round( Color.red( argb ) + ( 255 - Color.red( argb ) ) * f );
        int g = Math.round( Color.green( argb ) + ( 255 - Color.green( argb ) ) * f );
        int b = Math.round( Color.blue( argb ) + ( 255 - Color.blue( argb ) ) * f );
        // Alpha is dropped: the result always has six hex digits.
        return String.format( "#%02X%02X%02X", r, g, b );
    }

    /**
     * @return the bearing as seen on a map turned by the camera's bearing, from 0 up to 360
     */
    static Float rotateBearing( Float bearing, Float cameraBearing )
    {
        // Java's % keeps the sign, so negatives are wrapped. Example: bearing 10 with camera 30
        // gives -20, which becomes 340. A null argument fails when it is unboxed.
        float rotated = ( bearing - cameraBearing ) % 360f;
        return rotated < 0 ? rotated + 360f : rotated;
    }

    /**
     * @return the screen's width and height in pixels
     */
    static Point getScreenSize( Context context )
    {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new Point( metrics.widthPixels, metrics.heightPixels );
    }

    /**
     * @return the next color of the palette, as an ARGB int
     */
    static int nextColor()
    {
        // floorMod keeps the index in range even after the counter overflows into negative
        // numbers.
        return PALETTE[Math.floorMod( nextColorIndex.getAndIncrement(), PALETTE.length )];
    }

    static <T> List<T> copyList( List<T> list )
    {
        return new ArrayList<>( list );
    }

    /**
     * @return "lat,lng"
     */
    static String formatLatLng( double lat, double lng )
    {
        // This uses Double's default text form, so very small values appear as, for example,
        // "1.0E-4".
        return lat + "," + lng;
    }
}
