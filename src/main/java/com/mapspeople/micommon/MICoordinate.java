/*
 * Holds a point as latitude and longitude in degrees; the bounds, filter and distance code read
 * the fields directly.
 */
package com.mapspeople.micommon;

/**
 * A latitude and longitude in degrees.
 */
public final class MICoordinate
{
    final double lat;
    final double lng;

    public MICoordinate( double lat, double lng )
    {
        this.lat = lat;
        this.lng = lng;
    }
}
