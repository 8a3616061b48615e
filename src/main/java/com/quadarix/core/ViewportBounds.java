/*
 * Holds four final insets that are set once in the constructor and only read afterwards, so a
 * value can be passed around without being changed.
 */
package com.quadarix.core;

/**
 * The insets of the part of the map view that is not covered, in pixels from each edge.
 */
final class ViewportBounds
{
    private final int left;
    private final int top;
    private final int right;
    private final int bottom;

    ViewportBounds( int left, int top, int right, int bottom )
    {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    int getLeft()
    {
        return left;
    }

    int getTop()
    {
        return top;
    }

    int getRight()
    {
        return right;
    }

    int getBottom()
    {
        return bottom;
    }
}
