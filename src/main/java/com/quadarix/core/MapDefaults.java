/*
 * Holds a default for the map control; the private constructor prevents instances.
 */
package com.quadarix.core;

/**
 * Default values of the map control.
 */
final class MapDefaults
{
    /**
     * How far from the map view's edges, in dp, a marker still counts as in view.
     */
    static final int edgePadding = 16;

    private MapDefaults()
    {
    }
}
