/*
 * Represents a box by two corner points and supports center, containment and intersection. Builder
 * grows a box from points by tracking the running minimum and maximum latitudes and longitudes.
 */
package com.quadarix.core.models;

/**
 * A box of latitudes and longitudes, given by its south-west and north-east corners.
 */
public class MPLatLngBounds
{
    public final MPLatLng southwest;
    public final MPLatLng northeast;

    public MPLatLngBounds( MPLatLng southwest, MPLatLng northeast )
    {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public MPLatLng getSouthWest()
    {
        return southwest;
    }

    public MPLatLng getNorthEast()
    {
        return northeast;
    }

    public MPLatLng getCenter()
    {
        // Averages each coordinate, e.g. SW (10, 20) and NE (12, 24) give (11, 22).
        return new MPLatLng( ( southwest.latitude + northeast.latitude ) / 2, ( southwest.longitude + northeast.longitude ) / 2 );
    }

    /**
     * Edges count as inside.
     */
    public boolean contains( MPLatLng point )
    {
        return point.latitude >= southwest.latitude && point.latitude <= northeast.latitude &&
                point.longitude >= southwest.longitude && point.longitude <= northeast.longitude;
    }

    /**
     * The box that both boxes share, or null when they share no point.
     */
    public MPLatLngBounds intersection( MPLatLngBounds other )
    {
        double south = Math.max( southwest.latitude, other.southwest.latitude );
        double west = Math.max( southwest.longitude, other.southwest.longitude );
        double north = Math.min( northeast.latitude, other.northeast.latitude );
        double east = Math.min( northeast.longitude, other.northeast.longitude );
        // Only a strict gap gives null; boxes that just touch, e.g. one ending at latitude 5 and
        // the other starting there, share a zero-height box.
        if( south > north || west > east ) {
            return null;
        }
        return new MPLatLngBounds( new MPLatLng( south, west ), new MPLatLng( north, east ) );
    }

    /**
     * Grows a box point by point.
     */
    public static class Builder
    {
        private double south = Double.MAX_VALUE;
        private double west = Double.MAX_VALUE;
        /**
         * Negative MAX_VALUE, not Double.MIN_VALUE, which is the smallest positive double; with
         * these starting values the first include sets all four edges.
         */
        private double north = -Double.MAX_VALUE;
        private double east = -Double.MAX_VALUE;

        public Builder include( MPLatLng point )
        {
            south = Math.min( south, point.latitude );
            west = Math.min( west, point.longitude );
            north = Math.max( north, point.latitude );
            east = Math.max( east, point.longitude );
            return this;
        }

        /**
         * @throws IllegalStateException when no point was included
         */
        public MPLatLngBounds build()
        {
            // South stays above north only while nothing has been included; e.g. including (1, 5)
            // then (3, 2) gives SW (1, 2) and NE (3, 5).
            if( south > north ) {
                throw new IllegalStateException( "No point included" );
            }
            return new MPLatLngBounds( new MPLatLng( south, west ), new MPLatLng( north, east ) );
        }
    }
}
