/*
 * Gives the map control cached access to its map provider's camera and projection, and to the last
 * click on the map. syncCamera and syncViewport copy the provider's current camera position and
 * projection into volatile fields. getCamera and getProjection return those copies, and sync once
 * only while a copy is still null. Bearing, tilt and visible bounds come from those copies and
 * fall back to 0 or null when no provider exists. Zoom is never read from the provider; it holds
 * only what setZoom was last given. onMapClicked records a click, and getRenderedLocations pairs
 * it with a copy of the renderer's current locations.
 */
package com.quadarix.core;

import com.quadarix.core.models.MPCameraPosition;
import com.quadarix.core.models.MPIMapProvider;
import com.quadarix.core.models.MPLatLng;
import com.quadarix.core.models.MPLatLngBounds;

import java.util.ArrayList;
import java.util.List;

/**
 * The map control's access to its map: the provider, the camera as last synced, and the click
 * that was last made on the map.
 */
final class MapHelper
{
    /**
     * A click on the map and the locations that were drawn when it was made.
     */
    static final class RenderedLocations
    {
        final MPLatLng clickPoint;
        /**
         * getRenderedLocations always passes a new ArrayList here, so later changes to the
         * renderer's list do not show up in this one.
         */
        final List<MPLocation> locations;

        RenderedLocations( MPLatLng clickPoint, List<MPLocation> locations )
        {
            this.clickPoint = clickPoint;
            this.locations = locations;
        }
    }

    private final MapControl mapControl;
    /**
     * Volatile, so a value synced on one thread is visible to readers on other threads; no lock
     * guards these fields.
     */
    private volatile MPCameraPosition camera;
    private volatile MPIProjection projection;
    private volatile float zoom;
    private volatile MPLatLng lastClick;

    MapHelper( MapControl mapControl )
    {
        this.mapControl = mapControl;
    }

    /**
     * @return the map provider, or null before the map is there or after it is gone
     */
    MPIMapProvider getMapProvider()
    {
        return mapControl.getMapProvider();
    }

    /**
     * @see #getMapProvider()
     */
    MPIMapProvider getMap()
    {
        return getMapProvider();
    }

    /**
     * Reads the camera's position from the map.
     */
    void syncCamera()
    {
        MPIMapProvider provider = getMapProvider();
        if( provider != null ) {
            // Without a provider, the earlier camera is kept, so getCamera may return an outdated
            // value or null.
            camera = provider.getCameraOperator().getCameraPosition();
        }
    }

    /**
     * Reads the part of the map in view from the map.
     */
    void syncViewport()
    {
        MPIMapProvider provider = getMapProvider();
        if( provider != null ) {
            projection = provider.getCameraOperator().getProjection();
        }
    }

    /**
     * @return the camera as last synced; synced now if it never was
     */
    MPCameraPosition getCamera()
    {
        // Only a null camera triggers a sync. Once set, the value stays until syncCamera is called
        // again. If the provider is also missing, null is returned.
        if( camera == null ) {
            syncCamera();
        }
        return camera;
    }

    /**
     * @return the projection as last synced; synced now if it never was
     */
    MPIProjection getProjection()
    {
        if( projection == null ) {
            syncViewport();
        }
        return projection;
    }

    /**
     * @return the bounds of the part of the map in view, or null without a map
     */
    MPLatLngBounds getVisibleBounds()
    {
        MPIProjection p = getProjection();
        return p != null ? p.getVisibleRegion().latLngBounds : null;
    }

    /**
     * @return the zoom level that the map control last drew at
     */
    float getZoom()
    {
        // Stays 0 until setZoom is first called.
        return zoom;
    }

    void setZoom( float zoom )
    {
        this.zoom = zoom;
    }

    float getBearing()
    {
        MPCameraPosition position = getCamera();
        // Without a camera, for example before a provider exists, the bearing reads as 0. getTilt
        // falls back the same way.
        return position != null ? position.getBearing() : 0f;
    }

    float getTilt()
    {
        MPCameraPosition position = getCamera();
        return position != null ? position.getTilt() : 0f;
    }

    void onMapClicked( MPLatLng latLng )
    {
        // Overwritten on every non-null click and kept until the next one, so getRenderedLocations
        // reports the latest click even long after it was made.
        lastClick = latLng;
    }

    /**
     * @return the last click and the locations drawn on the map now
     */
    RenderedLocations getRenderedLocations()
    {
        List<MPLocation> drawn = mapControl.getRenderer().getLocations();
        // A null list from the renderer becomes an empty list, so the locations field returned
        // from here is never null.
        return new RenderedLocations( lastClick, drawn != null ? new ArrayList<>( drawn ) : new ArrayList<>() );
    }
}
