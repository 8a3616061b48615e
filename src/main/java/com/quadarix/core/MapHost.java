/*
 * Gives the drawing and selection code a narrow view of the map control: its state, provider,
 * context and config, rather than the whole control and its internals.
 */
package com.quadarix.core;

import android.content.Context;

import com.quadarix.core.models.MPIMapProvider;

import java.util.List;

/**
 * The map control as the parts that draw and select on it see it.
 */
interface MapHost
{
    MapControl getMapControl();

    MapState getMapState();

    /**
     * @return the context of the map's view, or null once the map control is gone
     */
    Context getContext();

    MPIMapProvider getMapProvider();

    /**
     * @return whether the map provider is still loading its map
     */
    boolean isMapLoading();

    MPIMapConfig getConfig();

    WatermarkController getWatermarkController();

    /**
     * @return the locations of the current filter; empty when all locations are shown
     */
    List<MPLocation> getFilterIds();
}
