/*
 * Holds four corner points and a bounds value as public final fields, all set once by the
 * constructor.
 */
package com.quadarix.core.models;

/**
 * The part of the map that the camera shows: its four corners and their bounds.
 */
public class MPVisibleRegion
{
    public final MPLatLng nearLeft;
    public final MPLatLng nearRight;
    public final MPLatLng farLeft;
    public final MPLatLng farRight;
    public final MPLatLngBounds latLngBounds;

    public MPVisibleRegion( MPLatLng nearLeft, MPLatLng nearRight, MPLatLng farLeft, MPLatLng farRight, MPLatLngBounds latLngBounds )
    {
        this.nearLeft = nearLeft;
        this.nearRight = nearRight;
        this.farLeft = farLeft;
        this.farRight = farRight;
        // The bounds are taken as given, not computed from the four corners.
        this.latLngBounds = latLngBounds;
    }
}
