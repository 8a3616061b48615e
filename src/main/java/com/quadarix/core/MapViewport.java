/*
 * Holds the current padding in a volatile field, so bounds set on one thread reach readers on
 * others; it starts with four zeros.
 */
package com.quadarix.core;

/**
 * The map view's padding: the map provider keeps its camera and logo inside it, and the SDK
 * places its own views by it.
 */
final class MapViewport
{
    private volatile ViewportBounds bounds = new ViewportBounds( 0, 0, 0, 0 );

    ViewportBounds getBounds()
    {
        return bounds;
    }

    void setBounds( ViewportBounds bounds )
    {
        this.bounds = bounds;
    }
}
