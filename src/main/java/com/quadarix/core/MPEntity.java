package com.quadarix.core;

import com.quadarix.core.models.MPLatLngBounds;

/**
 * A thing that has a place on the map.
 */
public interface MPEntity
{
    /**
     * @return the box that holds the entity
     */
    MPLatLngBounds getBounds();

    /**
     * @return the entity's anchor
     */
    MPPoint getPosition();

    /**
     * @return whether the entity's geometry is a point
     */
    boolean isPoint();
}
