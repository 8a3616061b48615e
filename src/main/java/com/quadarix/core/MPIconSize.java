/*
 * Holds an icon's width and height, read from JSON or built directly, with no setters. Sizes
 * compare by their two numbers, and scaling makes a new size.
 */
package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

/**
 * The width and height of an icon, in dp unless said otherwise.
 */
public class MPIconSize
{
    @SerializedName( "width" )
    private int width;

    @SerializedName( "height" )
    private int height;

    public MPIconSize( int width, int height )
    {
        this.width = width;
        this.height = height;
    }

    public int getWidth()
    {
        return width;
    }

    public int getHeight()
    {
        return height;
    }

    /**
     * @return this size times the scale, rounded
     */
    MPIconSize scaleUp( float scale )
    {
        // Each side is rounded on its own: 25 by 16 at scale 1.5 gives 37.5 and 24.0, so the
        // result is 38 by 24.
        return new MPIconSize( Math.round( width * scale ), Math.round( height * scale ) );
    }

    @Override
    public boolean equals( Object other )
    {
        if( this == other ) {
            return true;
        }
        if( !( other instanceof MPIconSize ) ) {
            return false;
        }
        MPIconSize size = (MPIconSize) other;
        return width == size.width && height == size.height;
    }

    @Override
    public int hashCode()
    {
        // Uses the same two fields as equals, so equal sizes hash alike: 24 by 24 gives 31 * 24 +
        // 24 = 768.
        return 31 * width + height;
    }
}
