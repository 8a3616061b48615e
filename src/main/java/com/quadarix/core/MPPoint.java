/*
 * Stores a latitude, longitude and floor index as a mutable geometry, and converts them to
 * MPLatLng, MICoordinate, coordinate bounds and a service URL parameter. Distance uses only
 * latitude and longitude, never the floor.
 */
package com.quadarix.core;

import com.mapspeople.micommon.MICoordinate;
import com.mapspeople.micommon.MICoordinateBounds;
import com.quadarix.core.models.MPLatLng;
import java.util.Locale;

/**
 * A point with a floor index, e.g. a location's position or a route's end.
 */
public class MPPoint extends MPGeometry
{
    private double lat;
    private double lng;
    /**
     * Kept as a double but read back through an int cast, which truncates: 2.7 gives 2 and -0.5
     * gives 0.
     */
    private double floorIndex;

    public MPPoint( double lat, double lng )
    {
        this( lat, lng, 0 );
    }

    public MPPoint( double lat, double lng, double floorIndex )
    {
        super( 0 );
        this.lat = lat;
        this.lng = lng;
        this.floorIndex = floorIndex;
    }

    public MPPoint( MPLatLng latLng )
    {
        this( latLng.getLat(), latLng.getLng(), 0 );
    }

    public MPPoint( MPPoint other )
    {
        // Copies all three values, so the new point moves independently of the old one.
        this( other.lat, other.lng, other.floorIndex );
    }

    public double getLat()
    {
        return lat;
    }

    public double getLng()
    {
        return lng;
    }

    public MPLatLng getLatLng()
    {
        return new MPLatLng( lat, lng );
    }

    /**
     * Moves the point, keeping its floor.
     */
    public void setLatLng( MPLatLng latLng )
    {
        lat = latLng.getLat();
        lng = latLng.getLng();
    }

    public int getFloorIndex()
    {
        return (int) floorIndex;
    }

    public void setFloorIndex( int floorIndex )
    {
        this.floorIndex = floorIndex;
    }

    /**
     * The great-circle distance in meters.
     */
    public double distanceTo( MPPoint other )
    {
        return GeoMath.haversineDistance( getLatLng(), other.getLatLng() );
    }

    /**
     * The bearing to the other point, in degrees clockwise from north.
     */
    public double angleBetween( MPPoint other )
    {
        return new MPRouteCoordinate( this ).bearing( new MPRouteCoordinate( other ) );
    }

    @Override
    public boolean isInside( MPLatLng point )
    {
        // Needs exact equality of both values; the floor is not compared.
        return point.getLat() == lat && point.getLng() == lng;
    }

    MICoordinate toMICoordinate()
    {
        return new MICoordinate( lat, lng );
    }

    MICoordinateBounds toMIBounds()
    {
        // A zero-size bounds with both corners at this point.
        return new MICoordinateBounds( toMICoordinate(), toMICoordinate() );
    }

    /**
     * The point as a URL parameter of the service: "lat,lng,floorIndex".
     */
    String toUrlParameter()
    {
        // Locale.ROOT keeps a dot as the decimal mark: lat 55.5, lng 12.25 and floor 3 give
        // "55.50000000,12.25000000,3".
        return String.format( Locale.ROOT, "%.8f,%.8f,%d", lat, lng, getFloorIndex() );
    }

    @Override
    public String toString()
    {
        return "MPPoint{" + lat + ", " + lng + ", floor " + getFloorIndex() + "}";
    }
}
