/*
 * Turns a floor that Gson reads from JSON into a location: the fields arrive by their serialized
 * names, and getMPLocation, reached through toLocation, copies them into an MPLocation of type
 * "floor". The display name fills both the location's name and its floor name, and only a polygon
 * geometry is carried over.
 */
package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

/**
 * A floor of a building: its index, its name and its outline.
 */
public class MPFloor
{
    @SerializedName( "id" )
    private String floorId;

    @SerializedName( "name" )
    private String displayName;

    @SerializedName( "floorIndex" )
    private int floorIndex;

    @SerializedName( "geometry" )
    private MPGeometry geometry;

    public String getFloorId()
    {
        return floorId;
    }

    public String getDisplayName()
    {
        return displayName;
    }

    public int getFloorIndex()
    {
        return floorIndex;
    }

    public MPGeometry getGeometry()
    {
        return geometry;
    }

    /**
     * The floor as a location of type "floor" in the given venue.
     */
    MPLocation toLocation( String venueAdministrativeId )
    {
        return getMPLocation( venueAdministrativeId );
    }

    MPLocation getMPLocation( String venueAdministrativeId )
    {
        MPLocation.Builder builder = new MPLocation.Builder( floorId )
                .setLocationType( "floor" )
                .setName( displayName )
                .setFloorIndex( floorIndex )
                .setFloorName( displayName )
                .setVenue( venueAdministrativeId );
        // A multipolygon, a point or a missing geometry leaves the location with no geometry set
        // here.
        if( geometry instanceof MPPolygonGeometry ) {
            builder.setGeometry( (MPPolygonGeometry) geometry );
        }
        return builder.build();
    }
}
