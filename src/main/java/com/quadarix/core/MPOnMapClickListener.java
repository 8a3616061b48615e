package com.quadarix.core;

import com.quadarix.core.models.MPLatLng;

import java.util.List;

/**
 * Told when the map is clicked where no marker is drawn.
 */
public interface MPOnMapClickListener
{
    /**
     * @param point     where the map was clicked
     * @param locations the locations on the shown floor whose area holds the point
     * @return true when the click was consumed
     */
    boolean onMapClick( MPLatLng point, List<MPLocation> locations );
}
