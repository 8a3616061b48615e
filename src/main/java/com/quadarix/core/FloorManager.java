/*
 * Routes floor changes between the map, its location selector and the floor selector. A new venue
 * picks a first floor only while none is shown, a shown floor is marked in the selector, and a
 * chosen floor goes to the location selector.
 */
package com.quadarix.core;

/**
 * Follows the venue in view and keeps the floor selector and the map's floor in step.
 */
final class FloorManager
{
    private final MapControl mapControl;

    FloorManager( MapControl mapControl )
    {
        this.mapControl = mapControl;
    }

    /**
     * While the map shows no floor yet, shows the venue's first floor: the config's initial floor,
     * else the venue's default.
     */
    void setVenue( MPVenue venue )
    {
        // Integer.MAX_VALUE is the mark for no floor yet, so any venue set after a floor is shown
        // leaves the floor as it is.
        if( mapControl.getMapState().getFloorIndex() == Integer.MAX_VALUE ) {
            Integer initial = mapControl.getLocationSelector().getBuildingFloorState().getInitialFloorIndex();
            mapControl.selectFloor( initial != null ? initial : venue.getDefaultFloor() );
        }
    }

    /**
     * Marks the floor the map shows in the floor selector.
     */
    void setFloorIndex( int floorIndex )
    {
        mapControl.getFloorSelectorManager().setSelectedFloor( floorIndex );
    }

    /**
     * Shows the floor that was chosen.
     */
    void setSelectedFloor( int floorIndex )
    {
        mapControl.getLocationSelector().selectFloor( floorIndex );
    }
}
