/*
 * Declares what the map layer offers the rest of the SDK: the location behind a marker, the drawn
 * and in-view locations, listeners for fixed markers, and the view and camera. It also declares
 * the callbacks for deselection, floor changes, camera events and sync results.
 */
package com.quadarix.core;

import android.view.View;

import com.quadarix.core.errors.MIError;
import com.quadarix.core.models.MPCameraEvent;
import com.quadarix.core.models.MPCameraPosition;
import com.quadarix.core.models.MPIMarker;
import com.quadarix.core.models.MPOnMarkerClickListener;

import java.util.List;
import java.util.Set;

/**
 * The map's side of the locations: which are drawn, and what happens to the map when they or the
 * camera change.
 */
interface LocationSource
{
    /**
     * @return the location shown by the marker, or null
     */
    MPLocation getLocation( MPIMarker marker );

    /**
     * @return the locations drawn on the map now
     */
    List<MPLocation> getLocations();

    /**
     * @return the locations in the part of the map in view
     */
    Set<MPLocation> getVisibleLocations();

    /**
     * @return the listener for a marker of a fixed id such as "START_MARKER", or null
     */
    MPOnMarkerClickListener getMarkerClickListener( String markerId );

    /**
     * @return the map's view
     */
    View getView();

    MPCameraPosition getCameraPosition();

    void onLocationDeselected();

    void onFloorChanged();

    void onCameraEvent( MPCameraEvent event );

    void onSyncDataReady( MIError error );

    /**
     * Draws the locations again.
     */
    void refresh();

    /**
     * Lets the caller choose whether the redraw animates; refresh() takes no such choice.
     */
    void refresh( boolean animate );
}
