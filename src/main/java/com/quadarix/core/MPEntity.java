/*
 * Exposes bounds, a position and whether the thing is a single point.
 */
package com.quadarix.core;

import com.quadarix.core.models.MPLatLngBounds;

/**
 * A thing with a place on the map.
 */
public interface MPEntity
{
    MPLatLngBounds getBounds();

    MPPoint getPosition();

    boolean isPoint();
}
