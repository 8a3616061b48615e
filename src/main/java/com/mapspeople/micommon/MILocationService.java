/*
 * Keeps an in-memory index of locations from several sources and answers filtered, ranked queries
 * with draw orders. registerLocationSources attaches the sources, loads their current locations
 * and subscribes the shared observer, so later updates and deletions change the index.
 * getLocations scans the index under its lock, keeps the locations that the query ranks
 * non-negatively and the filter accepts, sorts them by distance or by rank, and then pages the
 * list. Every access to the index synchronizes on it, so observer callbacks and queries do not
 * interleave.
 */
package com.mapspeople.micommon;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Indexes the locations of the registered sources by their draw order and answers queries on
 * them.
 */
public final class MILocationService
{
    /**
     * A TreeMap iterates in ascending draw order, and since the sorts below are stable, this order
     * breaks ties.
     */
    private final Map<Integer, MILocation> locations = new TreeMap<>();
    private final List<MILocationSource> sources = new ArrayList<>();
    private List<MIGroup> groups = new ArrayList<>();

    /**
     * One observer serves every source, and puts replace by draw order, so when two sources give
     * the same draw order, the one that came last is kept.
     */
    private final MILocationsObserver observer = new MILocationsObserver()
    {
        @Override
        public void onLocationsUpdated( ArrayList<MILocation> updated, MILocationSource source )
        {
            synchronized( locations ) {
                for( MILocation location : updated ) {
                    locations.put( location.drawOrder, location );
                }
            }
        }

        @Override
        public void onLocationsDeleted( ArrayList<Integer> drawOrders, MILocationSource source )
        {
            synchronized( locations ) {
                for( Integer drawOrder : drawOrders ) {
                    locations.remove( drawOrder );
                }
            }
        }
    };

    private MILocationService()
    {
    }

    public static MILocationService create()
    {
        return new MILocationService();
    }

    /**
     * A copy, so later changes to the caller's list do not reach the service.
     */
    public void setGroups( ArrayList<MIGroup> groups )
    {
        this.groups = new ArrayList<>( groups );
    }

    /**
     * Replaces the sources: the locations of the old ones are dropped and those of the new ones
     * read, and the service follows their changes from then on.
     */
    public void registerLocationSources( ArrayList<MILocationSource> newSources )
    {
        // The old sources are detached before the index is cleared, so none of them can refill it
        // afterwards.
        for( MILocationSource source : sources ) {
            source.removeLocationsObserver( observer );
        }
        sources.clear();
        synchronized( locations ) {
            locations.clear();
        }
        for( MILocationSource source : newSources ) {
            sources.add( source );
            source.addLocationsObserver( observer );
            // getLocations returns a raw list, which is taken to hold only MILocation objects.
            @SuppressWarnings( "unchecked" )
            ArrayList<MILocation> sourceLocations = source.getLocations();
            // Loading through the observer reuses the same replace-by-draw-order path as later
            // updates.
            observer.onLocationsUpdated( sourceLocations, source );
        }
    }

    /**
     * @return the draw orders of the locations that match the filter and the query's text, nearest
     * first when the query is near a point, else by where the text stands and then by draw order;
     * the filter's skip and take cut the ranked list
     */
    public ArrayList<Integer> getLocations( MIQuery query, MIFilter filter )
    {
        List<MILocation> found = new ArrayList<>();
        Map<MILocation, Integer> ranks = new HashMap<>();
        synchronized( locations ) {
            for( MILocation location : locations.values() ) {
                // A null query ranks everything 0; a negative rank drops the location.
                int rank = query == null ? 0 : query.rank( location );
                if( rank >= 0 && ( filter == null || filter.matches( location ) ) ) {
                    found.add( location );
                    ranks.put( location, rank );
                }
            }
        }
        if( query != null && query.near != null ) {
            MICoordinate near = query.near;
            // A location without geometry is measured from the query point itself, at distance 0,
            // so it sorts first.
            found.sort( Comparator.comparingDouble( l -> distance( near, l.geometry != null ? l.geometry.center : near ) ) );
        } else {
            // Ascending rank; equal ranks keep ascending draw order.
            found.sort( Comparator.comparingInt( ranks::get ) );
        }
        // For example, skip 5 and take 10 over 12 matches give from 5 and to 12, so 7 draw orders.
        // A take of 0 or less keeps everything after the skip, and a skip past the end gives an
        // empty list.
        int from = filter == null ? 0 : Math.min( filter.skip, found.size() );
        int to = filter == null || filter.take <= 0 ? found.size() : Math.min( found.size(), from + filter.take );
        ArrayList<Integer> result = new ArrayList<>( to - from );
        for( MILocation location : found.subList( from, to ) ) {
            result.add( location.drawOrder );
        }
        return result;
    }

    /**
     * The great-circle distance in meters (haversine, mean earth radius).
     */
    static double distance( MICoordinate a, MICoordinate b )
    {
        double dLat = Math.toRadians( b.lat - a.lat );
        double dLng = Math.toRadians( b.lng - a.lng );
        double h = Math.sin( dLat / 2 ) * Math.sin( dLat / 2 ) +
                Math.cos( Math.toRadians( a.lat ) ) * Math.cos( Math.toRadians( b.lat ) ) * Math.sin( dLng / 2 ) * Math.sin( dLng / 2 );
        // Clamping h at 1 keeps rounding from making asin NaN for points on nearly opposite sides
        // of the earth. One degree of latitude gives h of about 7.6e-5 and a distance of about
        // 111.2 km.
        return 2 * 6371008.8 * Math.asin( Math.sqrt( Math.min( 1, h ) ) );
    }
}
