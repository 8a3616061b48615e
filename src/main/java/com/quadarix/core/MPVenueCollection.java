/*
 * Holds the solution's venues in a list copied at construction and answers lookups over it: the
 * default venue, a venue by administrative id, the venues in map bounds, and the venue nearest a
 * camera target. getVenues, getVenueList and iGetVenues all return that same live list.
 */
package com.quadarix.core;

import com.quadarix.core.models.MPLatLng;
import com.quadarix.core.models.MPLatLngBounds;

import java.util.ArrayList;
import java.util.List;

/**
 * The solution's venues.
 */
public class MPVenueCollection
{
    private final List<MPVenue> venues;

    MPVenueCollection( List<MPVenue> venues )
    {
        this.venues = new ArrayList<>( venues );
    }

    public List<MPVenue> getVenues()
    {
        return venues;
    }

    List<MPVenue> getVenueList()
    {
        return venues;
    }

    /**
     * @return the venue whose outline holds the camera's target, else the one whose outline's
     * center is nearest it; null for no venues
     */
    static MPVenue getVenueClosestToCameraTarget( MPLatLng target, List<MPVenue> venues )
    {
        // Scans in list order, and the first venue whose outline contains the target wins at once.
        // Otherwise the venue whose outline's bounding-box centre is nearest by haversine distance
        // is kept. Venues without an outline are skipped, so the result is null when none has one.
        MPVenue closest = null;
        double closestDistance = Double.MAX_VALUE;
        for( MPVenue venue : venues ) {
            MPMultiPolygonGeometry outline = venue.getVenueGeometry();
            if( outline == null ) {
                continue;
            }
            if( outline.isInside( target ) ) {
                return venue;
            }
            double distance = GeoMath.haversineDistance( target, outline.getLatLngBounds().getCenter() );
            // The strict less-than keeps the earlier venue when two distances are equal.
            if( distance < closestDistance ) {
                closest = venue;
                closestDistance = distance;
            }
        }
        return closest;
    }

    List<MPVenue> iGetVenues()
    {
        return venues;
    }

    /**
     * The first venue, or null without venues.
     */
    public MPVenue getDefaultVenue()
    {
        return venues.isEmpty() ? null : venues.get( 0 );
    }

    /**
     * The venue with the given administrative id, case-insensitive; null when there is none.
     */
    public MPVenue getVenueByName( String name )
    {
        for( MPVenue venue : venues ) {
            // A null name matches nothing, because equalsIgnoreCase returns false for null.
            if( venue.getAdministrativeId() != null && venue.getAdministrativeId().equalsIgnoreCase( name ) ) {
                return venue;
            }
        }
        return null;
    }

    public List<MPVenue> getVenuesInBounds( MPLatLngBounds bounds )
    {
        List<MPVenue> result = new ArrayList<>();
        for( MPVenue venue : venues ) {
            if( venue.isInBounds( bounds ) ) {
                result.add( venue );
            }
        }
        return result;
    }

    /**
     * Called with the buildings' release once buildings are matched to venues; venues keep
     * nothing that needs releasing.
     */
    void release()
    {
    }
}
