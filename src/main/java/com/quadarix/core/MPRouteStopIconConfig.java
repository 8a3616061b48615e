/*
 * Draws the default route-stop marker as a bitmap: a white disc under a slightly smaller blue
 * disc, with the stop number in white at its centre when numbered. The screen density is read once
 * from the builder's context for the plain icon. The numbered getImage instead reads the density
 * from the context passed to it. A config that is not numbered, or a null stop number, falls back
 * to the plain icon.
 */
package com.quadarix.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * The default stop icon of a route: a filled circle with a white rim that, when numbered, shows
 * the stop's number.
 */
public class MPRouteStopIconConfig implements MPRouteStopIconProvider
{
    /**
     * The icon's diameter in dp. drawIcon turns it into pixels with the density.
     */
    private static final int SIZE_DP = 24;
    private static final int FILL_COLOR = 0xFF3071D9;

    /**
     * The text shown with the stop's icon; null shows none.
     */
    String anchor;

    private final boolean numbered;
    private final float density;

    private MPRouteStopIconConfig( Builder builder )
    {
        this.numbered = builder.numbered;
        // Read once at build time, so the plain icon always uses the density of the builder's
        // context.
        this.density = builder.context.getResources().getDisplayMetrics().density;
    }

    @Override
    public Bitmap getImage()
    {
        return drawIcon( density, null );
    }

    /**
     * @param stopNumber the stop's number, from 1, shown when the config is numbered
     */
    public Bitmap getImage( Integer stopNumber, Context context )
    {
        if( !numbered || stopNumber == null ) {
            return getImage();
        }
        return drawIcon( context.getResources().getDisplayMetrics().density, String.valueOf( stopNumber ) );
    }

    private static Bitmap drawIcon( float density, String text )
    {
        // At density 2.0 the icon is round(24 × 2) = 48 px. Math.max keeps the size at least 1,
        // since Bitmap.createBitmap rejects a width or height of 0.
        int size = Math.max( 1, Math.round( SIZE_DP * density ) );
        float radius = size / 2f;
        Bitmap bitmap = Bitmap.createBitmap( size, size, Bitmap.Config.ARGB_8888 );
        Canvas canvas = new Canvas( bitmap );

        Paint paint = new Paint( Paint.ANTI_ALIAS_FLAG );
        paint.setColor( Color.WHITE );
        canvas.drawCircle( radius, radius, radius, paint );
        paint.setColor( FILL_COLOR );
        // The blue disc's radius is 2 dp smaller, which leaves a 2 dp white rim. At 48 px and
        // density 2, the radius 24 minus 4 gives 20.
        canvas.drawCircle( radius, radius, radius - 2 * density, paint );

        if( text != null ) {
            paint.setColor( Color.WHITE );
            paint.setTextAlign( Paint.Align.CENTER );
            paint.setTextSize( size * 0.5f );
            // The ascent is negative and the descent positive, so subtracting half their sum moves
            // the baseline down by half the glyph height and centres the text. The text size is
            // half the icon, for example 24 px for a 48 px icon.
            canvas.drawText( text, radius, radius - ( paint.descent() + paint.ascent() ) / 2, paint );
        }
        return bitmap;
    }

    public static class Builder
    {
        private final Context context;
        private boolean numbered;

        public Builder( Context context )
        {
            this.context = context;
        }

        public Builder setNumbered( boolean numbered )
        {
            this.numbered = numbered;
            return this;
        }

        public MPRouteStopIconConfig build()
        {
            return new MPRouteStopIconConfig( this );
        }
    }
}
