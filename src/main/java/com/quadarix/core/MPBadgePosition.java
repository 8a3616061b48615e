/*
 * Each corner keeps its place as fractions of the icon's size; topRight is (1, 0), the right edge
 * at the top.
 */
package com.quadarix.core;

import android.graphics.PointF;

/**
 * The corner of a location's icon that its badge sits in.
 */
public enum MPBadgePosition
{
    topLeft( 0f, 0f ),
    topRight( 1f, 0f ),
    bottomLeft( 0f, 1f ),
    bottomRight( 1f, 1f );

    private final float x;
    private final float y;

    MPBadgePosition( float x, float y )
    {
        this.x = x;
        this.y = y;
    }

    /**
     * @return the corner as a share of the icon's width and height from its top left
     */
    PointF getAnchorPoint()
    {
        // A new PointF each call, so a caller may change it freely.
        return new PointF( x, y );
    }
}
