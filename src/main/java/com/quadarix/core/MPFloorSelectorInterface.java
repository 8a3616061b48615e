/*
 * Defines what the map needs from a floor selector, whether the SDK's own or one the app passes to
 * MPIMapConfig.Builder.setFloorSelector. The map hands it floors, the chosen floor, zoom changes
 * and visibility, and hears the user's choices through the listener. Since setSelectedFloor skips
 * the listener, the map can set the floor itself without hearing its own change back.
 */
package com.quadarix.core;

import android.view.View;

import java.util.List;

/**
 * A view that lists the floors of the building in view and lets the user choose one.
 */
public interface MPFloorSelectorInterface
{
    /**
     * @return the view that is added over the map, or null when the selector shows none
     */
    View getView();

    /**
     * Told of every floor that the user chooses.
     */
    void setOnFloorSelectionChangedListener( FloorSelectionAdapter listener );

    /**
     * @param floors the floors to offer, by floor index; null or empty hides the selector
     */
    void setFloors( List<MPFloor> floors );

    /**
     * Marks the floor as chosen, without telling the listener.
     */
    void setSelectedFloor( MPFloor floor );

    void zoomLevelChanged( float newZoomLevel );

    void show( boolean show );
}
