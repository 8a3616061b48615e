/*
 * Links the map's floor selector and map state to a chosen building and floor, and remembers the
 * floor to open on. Both select methods only pass the value on to the MapHost's components, so the
 * host must already have its map control and map state.
 */
package com.quadarix.core;

/**
 * The building and floor that the map shows, and the floor it shows first.
 */
final class BuildingFloorState
{
    private final MapHost mapHost;
    private final Integer initialFloorIndex;

    /**
     * @param initialFloorIndex the floor shown first, or null for the venue's default floor
     */
    BuildingFloorState( MapHost mapHost, Integer initialFloorIndex )
    {
        this.mapHost = mapHost;
        this.initialFloorIndex = initialFloorIndex;
    }

    Integer getInitialFloorIndex()
    {
        return initialFloorIndex;
    }

    /**
     * Offers the building's floors in the floor selector.
     */
    void selectBuilding( MPBuilding building )
    {
        // The building is handed to the floor selector; the floor on the map is not changed here.
        mapHost.getMapControl().getFloorSelectorManager().setBuilding( building );
    }

    /**
     * Shows the floor on the map.
     */
    void selectFloor( int floorIndex )
    {
        mapHost.getMapState().setFloorIndex( floorIndex );
    }
}
