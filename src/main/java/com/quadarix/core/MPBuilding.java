/*
 * Gson reads a building, its floors and its geometry. Two more values are never read from JSON: a
 * lazily built index from floor index to floor, and the building's place in the location service's
 * groups. The floor index is made on first use and dropped by release, and the next lookup builds
 * it again from the floors list. The building can also become a location of type building, shaped
 * by its outline or, lacking one, by its anchor.
 */
package com.quadarix.core;

import com.google.gson.annotations.SerializedName;
import com.quadarix.core.models.MPLatLng;
import com.quadarix.core.models.MPLatLngBounds;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A building: its anchor, its outline and its floors by floor index.
 */
public class MPBuilding
{
    @SerializedName( "id" )
    private String id;

    @SerializedName( "administrativeId" )
    private String administrativeId;

    @SerializedName( "name" )
    private String name;

    @SerializedName( "venueId" )
    String venueId;

    @SerializedName( "aliases" )
    private String[] aliases;

    @SerializedName( "anchor" )
    private MPPoint anchor;

    @SerializedName( "geometry" )
    private MPGeometry geometry;

    @SerializedName( "defaultFloor" )
    private int defaultFloorIndex;

    /**
     * 0: not shown as a location; 1, 2 or 3: shown as a venue, building or floor location.
     */
    @SerializedName( "solutionType" )
    private int solutionType = 2;

    @SerializedName( "floors" )
    private List<MPFloor> floors;

    /**
     * The floors by index, built by prepare().
     */
    private transient Map<Integer, MPFloor> floorMap;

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

    public String[] getAliases()
    {
        return aliases;
    }

    public MPPoint getAnchor()
    {
        return anchor;
    }

    public int getDefaultFloorIndex()
    {
        return defaultFloorIndex;
    }

    int getSolutionType()
    {
        return solutionType;
    }

    public List<MPFloor> getFloors()
    {
        // A missing floors array reads as an empty list, so callers can loop without a null check.
        return floors != null ? floors : Collections.emptyList();
    }

    public Map<Integer, MPFloor> getFloorMap()
    {
        prepare();
        return floorMap;
    }

    public MPFloor getFloorByIndex( int floorIndex )
    {
        return getFloorMap().get( floorIndex );
    }

    /**
     * Indexes the floors by floor index; done once, until release().
     */
    void prepare()
    {
        if( floorMap == null ) {
            // A TreeMap keeps floors sorted, so indexes 2, -1 and 0 come out as -1, 0, 2; when two
            // floors share an index, the later one is kept.
            Map<Integer, MPFloor> map = new TreeMap<>();
            for( MPFloor floor : getFloors() ) {
                map.put( floor.getFloorIndex(), floor );
            }
            floorMap = map;
        }
    }

    void release()
    {
        floorMap = null;
    }

    /**
     * True when the building's outline, or else its anchor, meets the bounds.
     */
    boolean isInBounds( MPLatLngBounds bounds )
    {
        if( geometry instanceof MPPolygonGeometry ) {
            // Uses the outline's bounding box, so a box that touches the bounds counts even where
            // the polygon itself does not reach.
            return ( (MPPolygonGeometry) geometry ).getLatLngBounds().intersection( bounds ) != null;
        }
        // With neither polygon geometry nor an anchor, the building is never in bounds.
        return anchor != null && bounds.contains( anchor.getLatLng() );
    }

    /**
     * True when the building's outline holds the point.
     */
    boolean contains( MPLatLng point )
    {
        return geometry != null && geometry.isInside( point );
    }

    /**
     * The building as a location of its own venue.
     */
    MPLocation getMPLocation()
    {
        return toLocation( venueId );
    }

    /**
     * The building as a location of type "building" in the given venue.
     */
    MPLocation toLocation( String venueAdministrativeId )
    {
        MPLocation.Builder builder = new MPLocation.Builder( id )
                .setLocationType( "building" )
                .setName( name )
                .setAliases( aliases )
                .setVenue( venueAdministrativeId );
        // A building with neither outline nor anchor becomes a location with no geometry.
        if( geometry instanceof MPPolygonGeometry ) {
            builder.setGeometry( (MPPolygonGeometry) geometry );
        } else if( anchor != null ) {
            builder.setGeometry( anchor );
        }
        return builder.build();
    }
}
