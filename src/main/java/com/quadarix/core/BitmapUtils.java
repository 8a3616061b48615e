/*
 * Makes bitmaps for map icons: it draws drawables or resources at a size, rescales bitmaps, and
 * paints circular badges. Sizes are passed in pixels, except in drawIcon, which converts dp
 * through DimensionUtils' screen density. Every size is clamped to at least 1, because
 * Bitmap.createBitmap rejects a zero or negative dimension.
 */
package com.quadarix.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;

/**
 * Makes and scales the bitmaps of icons.
 */
final class BitmapUtils
{
    /**
     * How an image is fitted into the size asked for.
     */
    enum ScaleMode
    {
        /**
         * The whole image fits inside the size, keeping its aspect ratio.
         */
        CONTAIN( "contain" );

        /**
         * Kept as the lowercase word that DimensionUtils sends as the image service's "fit"
         * parameter.
         */
        private final String value;

        ScaleMode( String value )
        {
            this.value = value;
        }

        String getValue()
        {
            return value;
        }
    }

    private BitmapUtils()
    {
    }

    /**
     * Draws an Android drawable resource of the SDK's context into a bitmap.
     *
     * @see #fromDrawable(Drawable, int, int, int, boolean, boolean)
     */
    static Bitmap fromResource( int resId, int tint, int width, int height, boolean filter, boolean keepAspectRatio )
    {
        // This reads from QuadaRix's global context, so it needs that context to be set first.
        Drawable drawable = QuadaRix.getContext().getResources().getDrawable( resId, null );
        return fromDrawable( drawable, tint, width, height, filter, keepAspectRatio );
    }

    /**
     * Draws the drawable into a bitmap of the given size in pixels.
     *
     * @param tint            a color that the drawable is tinted with, or 0 for none
     * @param filter          whether the drawable is drawn with bitmap filtering
     * @param keepAspectRatio whether the drawable keeps its own aspect ratio, centred in the size
     */
    static Bitmap fromDrawable( Drawable drawable, int tint, int width, int height, boolean filter, boolean keepAspectRatio )
    {
        // A size of 0 or less is raised to 1 pixel instead of throwing.
        Bitmap bitmap = Bitmap.createBitmap( Math.max( width, 1 ), Math.max( height, 1 ), Bitmap.Config.ARGB_8888 );
        // mutate() gives this drawable its own state, so the tint and filter below do not change
        // other drawables loaded from the same resource.
        Drawable d = drawable.mutate();
        if( tint != 0 ) {
            d.setTint( tint );
        }
        d.setFilterBitmap( filter );
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int iw = d.getIntrinsicWidth();
        int ih = d.getIntrinsicHeight();
        // Example: a 100x50 bitmap and a 40x40 drawable give a scale of min(2.5, 1.25) = 1.25, so
        // the drawable is 50x50 at left 25, top 0. Drawables with no intrinsic size, such as plain
        // colors, report -1 and fall through to stretching.
        if( keepAspectRatio && iw > 0 && ih > 0 ) {
            float scale = Math.min( (float) w / iw, (float) h / ih );
            int dw = Math.round( iw * scale );
            int dh = Math.round( ih * scale );
            int left = ( w - dw ) / 2;
            int top = ( h - dh ) / 2;
            d.setBounds( left, top, left + dw, top + dh );
        } else {
            // The drawable is stretched over the whole bitmap, and its aspect ratio may be lost.
            d.setBounds( 0, 0, w, h );
        }
        d.draw( new Canvas( bitmap ) );
        return bitmap;
    }

    static Bitmap scaleBitmap( Bitmap bitmap, int width, int height, boolean filter )
    {
        // The sizes are clamped the same way as in fromDrawable, so a 0 width yields a
        // 1-pixel-wide bitmap.
        return Bitmap.createScaledBitmap( bitmap, Math.max( width, 1 ), Math.max( height, 1 ), filter );
    }

    /**
     * Draws a badge: a filled circle with an outline, sized in dp and scaled.
     *
     * @param radius      the circle's radius in dp
     * @param strokeWidth the outline's width in dp
     * @param fillColor   the fill, as a color string such as "#EF6CCE"
     * @param strokeColor the outline's color
     * @param scale       the badge's scale, null for 1
     */
    static Bitmap drawIcon( Integer radius, Float strokeWidth, String fillColor, String strokeColor, Float scale )
    {
        // The dp-to-pixel factor includes the badge's scale. At density 2 and scale 1.5, each dp
        // becomes 3 pixels.
        float density = DimensionUtils.getDensity() * ( scale != null ? scale : 1f );
        float r = ( radius != null ? radius : 0 ) * density;
        float stroke = ( strokeWidth != null ? strokeWidth : 0f ) * density;
        // The stroke is centred on the circle's edge, so half of it lies outside the radius on
        // each side, which makes the full width 2r + stroke. Example: radius 6, stroke 2 and
        // density 2 give r = 12, stroke = 4 and a 28-pixel square.
        int size = Math.max( 1, (int) Math.ceil( 2 * r + stroke ) );
        Bitmap bitmap = Bitmap.createBitmap( size, size, Bitmap.Config.ARGB_8888 );
        Canvas canvas = new Canvas( bitmap );
        Paint paint = new Paint( Paint.ANTI_ALIAS_FLAG );
        paint.setStyle( Paint.Style.FILL );
        // Color.parseColor throws IllegalArgumentException on a malformed string; a null fill
        // draws the circle transparent.
        paint.setColor( fillColor != null ? Color.parseColor( fillColor ) : Color.TRANSPARENT );
        canvas.drawCircle( size / 2f, size / 2f, r, paint );
        // The outline is drawn after the fill, so it sits on top of the fill's edge; it is skipped
        // when the width is 0 or the color is null.
        if( stroke > 0 && strokeColor != null ) {
            paint.setStyle( Paint.Style.STROKE );
            paint.setStrokeWidth( stroke );
            paint.setColor( Color.parseColor( strokeColor ) );
            canvas.drawCircle( size / 2f, size / 2f, r, paint );
        }
        return bitmap;
    }
}
