package com.quadarix.core.models;

/**
 * A marker on the map.
 */
public interface MPIMarker
{
    /**
     * @return the marker's id: the id of the location it shows, or a fixed id such as
     * "START_MARKER"
     */
    String getId();
}
