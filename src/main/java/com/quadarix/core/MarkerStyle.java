/*
 * Bundles every input for drawing one badged marker into final fields set once by the constructor,
 * and MarkerBitmapFactory reads them back through the getters. Nothing is checked or converted
 * here. Null images, a null label together with a null icon, or zero sizes all reach the drawing
 * code exactly as given.
 */
package com.quadarix.core;

import android.graphics.Bitmap;
import android.graphics.Typeface;

/**
 * What MarkerBitmapFactory draws: a marker image at a size in pixels, and a badge at one of its
 * corners showing a label or an icon. Text size, padding and margin are in dp.
 */
final class MarkerStyle
{
    private final Bitmap markerImage;
    private final int width;
    private final int height;
    /**
     * The factor for turning the dp values below into pixels; width and height are pixels already
     * and don't need it.
     */
    private final float density;
    private final MPBadgePosition anchor;
    private final String label;
    private final Bitmap icon;
    private final Typeface typeface;
    private final int textColor;
    private final float textSize;
    private final int backgroundColor;
    private final float padding;
    private final float margin;

    /**
     * @param label the badge's text, or null to show the icon instead
     * @param icon  the badge's icon when there is no label
     */
    MarkerStyle( Bitmap markerImage, int width, int height, float density, MPBadgePosition anchor,
                 String label, Bitmap icon, Typeface typeface, int textColor, float textSize,
                 int backgroundColor, float padding, float margin )
    {
        this.markerImage = markerImage;
        this.width = width;
        this.height = height;
        this.density = density;
        this.anchor = anchor;
        this.label = label;
        this.icon = icon;
        this.typeface = typeface;
        this.textColor = textColor;
        this.textSize = textSize;
        this.backgroundColor = backgroundColor;
        this.padding = padding;
        this.margin = margin;
    }

    /**
     * Returns the held reference, not a copy, so drawing on this bitmap changes the style's image
     * too.
     */
    Bitmap getMarkerImage()
    {
        return markerImage;
    }

    int getWidth()
    {
        return width;
    }

    int getHeight()
    {
        return height;
    }

    float getDensity()
    {
        return density;
    }

    MPBadgePosition getAnchor()
    {
        return anchor;
    }

    String getLabel()
    {
        return label;
    }

    Bitmap getIcon()
    {
        return icon;
    }

    Typeface getTypeface()
    {
        return typeface;
    }

    int getTextColor()
    {
        return textColor;
    }

    float getTextSize()
    {
        return textSize;
    }

    int getBackgroundColor()
    {
        return backgroundColor;
    }

    float getPadding()
    {
        return padding;
    }

    float getMargin()
    {
        return margin;
    }
}
