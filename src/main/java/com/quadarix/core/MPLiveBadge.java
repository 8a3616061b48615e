/*
 * Paints small badge bitmaps for live data: an availability dot, or a pill with text or a count.
 * Each call makes a new ARGB_8888 bitmap, sized from its arguments or from the text's font
 * metrics, and draws on it with a fresh canvas, so nothing is shared between calls.
 */
package com.quadarix.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextPaint;

/**
 * Draws the badges that show a location's live data next to its icon.
 */
final class MPLiveBadge
{
    private static final int AVAILABLE_COLOR   = Color.parseColor( "#3ba55c" );
    private static final int UNAVAILABLE_COLOR = Color.parseColor( "#d93a3a" );
    private static final int TEXT_BADGE_COLOR  = Color.parseColor( "#3071d9" );

    private MPLiveBadge()
    {
    }

    /**
     * A green (available) or red (not available) dot with a white rim.
     */
    static Bitmap getAvailabilityBadge( int width, int height, boolean available )
    {
        Bitmap bitmap = Bitmap.createBitmap( width, height, Bitmap.Config.ARGB_8888 );
        Canvas canvas = new Canvas( bitmap );
        Paint paint = new Paint( Paint.ANTI_ALIAS_FLAG );
        paint.setColor( Color.WHITE );
        canvas.drawOval( new RectF( 0, 0, width, height ), paint );
        paint.setColor( available ? AVAILABLE_COLOR : UNAVAILABLE_COLOR );
        // The rim is a tenth of the shorter side: a 40 by 30 badge gets a 3-pixel rim, with the
        // colored oval spanning 3,3 to 37,27 over the white one.
        float rim = Math.min( width, height ) / 10f;
        canvas.drawOval( new RectF( rim, rim, width - rim, height - rim ), paint );
        return bitmap;
    }

    /**
     * A text badge with the number, or 0 for a negative number.
     */
    static Bitmap getNaturalNumericBadge( int number, TextPaint textPaint, Integer color )
    {
        return getTextBadge( String.valueOf( Math.max( 0, number ) ), textPaint, color );
    }

    /**
     * The text in the paint's style on a rounded label of the given color, or of the default one
     * when color is null.
     */
    static Bitmap getTextBadge( String text, TextPaint textPaint, Integer color )
    {
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        float textHeight = metrics.descent - metrics.ascent;
        float padding = textHeight / 4f;
        int height = (int) Math.ceil( textHeight + 2 * padding );
        // Width never falls below height, so short text gives a circle. With text height 20 the
        // padding is 5 and the height 30; text 4 wide asks for 24 and gets 30, while text 30 wide
        // gets 50.
        int width = Math.max( height, (int) Math.ceil( textPaint.measureText( text ) + 4 * padding ) );

        Bitmap bitmap = Bitmap.createBitmap( width, height, Bitmap.Config.ARGB_8888 );
        Canvas canvas = new Canvas( bitmap );
        Paint background = new Paint( Paint.ANTI_ALIAS_FLAG );
        background.setColor( color != null ? color : TEXT_BADGE_COLOR );
        // A corner radius of half the height makes both ends semicircles.
        canvas.drawRoundRect( new RectF( 0, 0, width, height ), height / 2f, height / 2f, background );
        // Ascent is negative, so padding minus ascent places the baseline where the text top sits
        // one padding below the top edge; x centers the text across the width.
        canvas.drawText( text, ( width - textPaint.measureText( text ) ) / 2f, padding - metrics.ascent, textPaint );
        return bitmap;
    }
}
