/*
 * A Gson model of a venue that also answers geometric questions about itself and turns itself into
 * a location of type "venue". isInside and isInBounds both rely on the venue's outline and answer
 * false without one. getVenueInfo and getMapStyles never return null; they hand out new defaults
 * when the JSON lacked them.
 */
package com.quadarix.core;

import com.google.gson.annotations.SerializedName;
import com.quadarix.core.models.MPLatLngBounds;
import com.quadarix.core.models.MPMapStyle;

import java.util.ArrayList;
import java.util.List;

/**
 * A venue: a site of buildings, with its outline, its default floor and its map styles.
 */
public class MPVenue
{
    @SerializedName( "id" )
    private String id;

    @SerializedName( "administrativeId" )
    private String administrativeId;

    @SerializedName( "name" )
    private String name;

    @SerializedName( "geometry" )
    private MPMultiPolygonGeometry venueGeometry;

    @SerializedName( "anchor" )
    private MPPoint anchor;

    @SerializedName( "defaultFloor" )
    private int defaultFloor;

    /**
     * Initialised so that a venue with no "venueInfo" key keeps an empty info. An explicit JSON
     * null still clears the field, and getVenueInfo covers that case.
     */
    @SerializedName( "venueInfo" )
    private VenueInfo venueInfo = new VenueInfo();

    @SerializedName( "mapStyles" )
    private List<MPMapStyle> mapStyles;

    /**
     * 0: not shown as a location; 1, 2 or 3: shown as a venue, building or floor location.
     */
    @SerializedName( "solutionType" )
    private int solutionType = 1;

    /**
     * Index in the location service's groups, set when the groups are registered.
     */
    transient int groupIndex;

    public String getId()
    {
        return id;
    }

    public String getAdministrativeId()
    {
        return administrativeId;
    }

    public String getName()
    {
        return name;
    }

    public MPMultiPolygonGeometry getVenueGeometry()
    {
        return venueGeometry;
    }

    public int getDefaultFloor()
    {
        return defaultFloor;
    }

    VenueInfo getVenueInfo()
    {
        return venueInfo != null ? venueInfo : new VenueInfo();
    }

    public List<MPMapStyle> getMapStyles()
    {
        return mapStyles != null ? mapStyles : new ArrayList<>();
    }

    int getSolutionType()
    {
        return solutionType;
    }

    /**
     * True when the point lies inside the venue's outline; false for a null point.
     */
    boolean isInside( MPPoint point )
    {
        return point != null && venueGeometry != null && venueGeometry.isInside( point.getLatLng() );
    }

    boolean isInBounds( MPLatLngBounds bounds )
    {
        // A venue counts as in bounds when its outline's bounding box overlaps the given bounds,
        // that is, when the intersection is not null. So it can match even when the outline's
        // shape itself misses the bounds.
        return venueGeometry != null && venueGeometry.getLatLngBounds().intersection( bounds ) != null;
    }

    /**
     * The venue as a location of type "venue".
     */
    MPLocation toLocation()
    {
        return getMPLocation();
    }

    MPLocation getMPLocation()
    {
        // The venue's id becomes the location id, and its administrativeId becomes the venue name.
        // The aliases are null when none were given.
        MPLocation.Builder builder = new MPLocation.Builder( id )
                .setLocationType( "venue" )
                .setName( name )
                .setAliases( getVenueInfo().getAliases() )
                .setVenue( administrativeId );
        // Without an anchor, the location is built with no geometry.
        if( anchor != null ) {
            builder.setGeometry( anchor );
        }
        return builder.build();
    }

    /**
     * The venue's extra texts.
     */
    static class VenueInfo
    {
        @SerializedName( "aliases" )
        private String[] aliases;

        String[] getAliases()
        {
            return aliases;
        }
    }
}
