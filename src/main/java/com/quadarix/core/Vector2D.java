/*
 * Holds a mutable screen-space vector; normalize rescales it in place.
 */
package com.quadarix.core;

/**
 * A vector on the screen, in pixels.
 */
final class Vector2D
{
    double x;
    double y;

    Vector2D( double x, double y )
    {
        this.x = x;
        this.y = y;
    }

    /**
     * Scales the vector to length 1; a zero vector stays as it is.
     */
    void normalize()
    {
        // E.g. (3, 4) has length 5 and becomes (0.6, 0.8).
        double length = Math.sqrt( x * x + y * y );
        if( length > 0 ) {
            x /= length;
            y /= length;
        }
    }
}
