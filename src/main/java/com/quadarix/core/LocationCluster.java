/*
 * Groups locations into one cluster, represented on the map by its own location at the center of
 * the members' bounds. The constructor adds the members first, which hides them, and only then
 * builds the cluster location from the first member. So during that first addLocations call there
 * is no cluster location to move yet. Later additions and merges move the cluster location to the
 * new center, but keep the id, name and type that the first members set. getViewMaker turns the
 * cluster into a marker that carries the current member count.
 */
package com.quadarix.core;

import android.graphics.Bitmap;

import com.quadarix.core.models.MPLatLng;
import com.quadarix.core.models.MPLatLngBounds;

import java.util.ArrayList;
import java.util.List;

/**
 * Locations whose markers overlap on the screen, drawn as one marker at their center. The member
 * locations are marked hidden, so their own markers are left out; the cluster stands on the map
 * as a location of its own, marked excluded.
 */
final class LocationCluster
{
    private final List<MPLocation> locations = new ArrayList<>();
    private final MPClusterIconAdapter iconAdapter;
    private final String id;
    private final MPLocation clusterLocation;

    /**
     * Needs at least one location, because buildClusterLocation reads the first member; an empty
     * list makes get(0) throw.
     */
    LocationCluster( List<MPLocation> locations, MPClusterIconAdapter iconAdapter )
    {
        this.iconAdapter = iconAdapter;
        StringBuilder ids = new StringBuilder();
        for( MPLocation location : locations ) {
            ids.append( location.getLocationId() ).append( ';' );
        }
        // Ids are joined in list order, so members a and b give "a;b;" while b and a give "b;a;",
        // two strings that usually hash differently.
        id = "u0" + Integer.toHexString( ids.toString().hashCode() );
        addLocations( locations );
        clusterLocation = buildClusterLocation();
    }

    /**
     * @return the cluster's id: "u0", which marks it as a cluster, and a hash of its first members
     */
    String getId()
    {
        return id;
    }

    List<MPLocation> getLocations()
    {
        return new ArrayList<>( locations );
    }

    MPLatLngBounds getBounds()
    {
        MPLatLngBounds.Builder builder = new MPLatLngBounds.Builder();
        for( MPLocation location : locations ) {
            builder.include( location.getPoint().getLatLng() );
        }
        return builder.build();
    }

    /**
     * @return the center of the members' bounds
     */
    MPLatLng getCenter()
    {
        return getBounds().getCenter();
    }

    /**
     * @return the location that stands for the cluster on the map
     */
    MPLocation getClusterLocation()
    {
        return clusterLocation;
    }

    void addLocations( List<MPLocation> added )
    {
        for( MPLocation location : added ) {
            // Members already in the cluster are skipped, so merging overlapping clusters adds
            // each location once.
            if( !locations.contains( location ) ) {
                location.hidden = true;
                locations.add( location );
            }
        }
        // Keeps the floor index and only moves the position to the new center.
        if( clusterLocation != null ) {
            MPLatLng center = getCenter();
            clusterLocation.setPosition( new MPPoint( center.getLat(), center.getLng(), clusterLocation.getFloorIndex() ) );
        }
    }

    /**
     * Takes the other cluster's members into this one.
     */
    void merge( LocationCluster other )
    {
        if( other != null && other != this ) {
            addLocations( other.locations );
        }
    }

    /**
     * @return the cluster's marker: the icon adapter's image, or the group icon of the cluster's
     * type with the number of members
     */
    MPViewMaker getViewMaker( MPIProjection projection, MPDisplayRule displayRule )
    {
        // The adapter gets a copy of the members, so it cannot change the cluster.
        Bitmap image = iconAdapter != null ? iconAdapter.getImage( getLocations() ) : null;
        return new MPClusterViewMaker( clusterLocation, displayRule, projection.getZoom(), 0f, null, null, image, locations.size() );
    }

    private MPLocation buildClusterLocation()
    {
        MPLocation first = locations.get( 0 );
        MPLatLng center = getCenter();
        MPLocation location = new MPLocation.Builder( id )
                .setLocationType( "poi" )
                .setType( first.getType() )
                .setName( first.getType() )
                .setVenue( first.getVenue() )
                .setFloorIndex( first.getFloorIndex() )
                .setPosition( new MPPoint( center.getLat(), center.getLng(), first.getFloorIndex() ) )
                .build();
        location.excluded = true;
        return location;
    }
}
