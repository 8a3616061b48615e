/*
 * Handle to an added overlay, used to toggle it, clear its tile cache or remove it.
 */
package com.quadarix.core.models;

/**
 * A layer of map tiles drawn over the base map.
 */
public interface MPITileOverlay
{
    void clearTileCache();

    boolean isVisible();

    void remove();

    void setVisible( boolean visible );
}
