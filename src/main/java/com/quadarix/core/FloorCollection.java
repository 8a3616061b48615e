/*
 * Holds its own copy of a venue's floor list; getFloors hands that copy out directly, so changes
 * made through it reach the collection.
 */
package com.quadarix.core;

import java.util.ArrayList;
import java.util.List;

/**
 * The floors of a venue.
 */
final class FloorCollection
{
    private final List<MPFloor> floors;

    FloorCollection( List<MPFloor> floors )
    {
        this.floors = new ArrayList<>( floors );
    }

    List<MPFloor> getFloors()
    {
        return floors;
    }
}
