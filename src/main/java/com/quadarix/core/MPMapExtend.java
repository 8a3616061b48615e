/*
 * Holds a map area's two corners and converts to and from MPLatLngBounds.
 */
package com.quadarix.core;

import com.quadarix.core.models.MPLatLng;
import com.quadarix.core.models.MPLatLngBounds;

/**
 * A map area, given by its south-west and north-east corners.
 */
public class MPMapExtend
{
    private final MPLatLng southWest;
    private final MPLatLng northEast;

    public MPMapExtend( MPLatLng southWest, MPLatLng northEast )
    {
        this.southWest = southWest;
        this.northEast = northEast;
    }

    public MPMapExtend( MPLatLngBounds bounds )
    {
        // Stores whatever corners the bounds hand back; toLatLngBounds makes a new MPLatLngBounds
        // from the two stored corners on each call.
        this( bounds.getSouthWest(), bounds.getNorthEast() );
    }

    public MPLatLngBounds toLatLngBounds()
    {
        return new MPLatLngBounds( southWest, northEast );
    }
}
