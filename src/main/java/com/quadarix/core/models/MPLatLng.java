/*
 * Immutable coordinate pair with value equality, so it can serve as a map key or set member.
 */
package com.quadarix.core.models;

/**
 * A latitude and longitude in degrees.
 */
public class MPLatLng
{
    public final double latitude;
    public final double longitude;

    public MPLatLng( double latitude, double longitude )
    {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLat()
    {
        return latitude;
    }

    public double getLng()
    {
        return longitude;
    }

    @Override
    public boolean equals( Object o )
    {
        // A null argument fails the instanceof test, so the result is false.
        if( !( o instanceof MPLatLng ) ) {
            return false;
        }
        MPLatLng other = (MPLatLng) o;
        // Double.compare makes NaN equal to NaN and 0.0 unequal to -0.0, which matches
        // Double.hashCode, so equal points hash alike.
        return Double.compare( latitude, other.latitude ) == 0 && Double.compare( longitude, other.longitude ) == 0;
    }

    @Override
    public int hashCode()
    {
        return 31 * Double.hashCode( latitude ) + Double.hashCode( longitude );
    }

    @Override
    public String toString()
    {
        return "MPLatLng{" + latitude + ", " + longitude + "}";
    }
}
