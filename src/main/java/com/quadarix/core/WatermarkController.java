/*
 * Keeps a visibility flag and asks the viewport for its bounds afresh on each call, so it never
 * holds an old copy.
 */
package com.quadarix.core;

/**
 * Whether the watermark is shown over the map, and where the map's viewport leaves room for it.
 */
final class WatermarkController
{
    private final MapViewport viewport;
    /**
     * Volatile, so a change made on one thread is seen by readers on another.
     */
    private volatile boolean watermarkVisible;

    WatermarkController( MapViewport viewport )
    {
        this.viewport = viewport;
    }

    boolean isWatermarkVisible()
    {
        return watermarkVisible;
    }

    void setWatermarkVisible( boolean visible )
    {
        watermarkVisible = visible;
    }

    ViewportBounds getViewportBounds()
    {
        return viewport.getBounds();
    }
}
