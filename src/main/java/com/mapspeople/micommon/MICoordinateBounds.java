/*
 * Models an axis-aligned box in degrees, with a factory that fits the box around polygon rings and
 * an overlap test that filters use.
 */
package com.mapspeople.micommon;

import java.util.List;

/**
 * A box given by its south-west and north-east corners.
 */
public final class MICoordinateBounds
{
    final MICoordinate southWest;
    final MICoordinate northEast;

    public MICoordinateBounds( MICoordinate southWest, MICoordinate northEast )
    {
        this.southWest = southWest;
        this.northEast = northEast;
    }

    /**
     * The smallest box that holds all the points of the rings; null for no points.
     */
    static MICoordinateBounds of( List<List<MICoordinate>> rings )
    {
        // Starting at the extremes lets the first point set every bound; -Double.MAX_VALUE is used
        // because Double.MIN_VALUE is the smallest positive double.
        double minLat = Double.MAX_VALUE, minLng = Double.MAX_VALUE;
        double maxLat = -Double.MAX_VALUE, maxLng = -Double.MAX_VALUE;
        // Tracks whether any point was seen, since every ring may be empty.
        boolean any = false;
        for( List<MICoordinate> ring : rings ) {
            for( MICoordinate c : ring ) {
                any = true;
                minLat = Math.min( minLat, c.lat );
                minLng = Math.min( minLng, c.lng );
                maxLat = Math.max( maxLat, c.lat );
                maxLng = Math.max( maxLng, c.lng );
            }
        }
        return any ? new MICoordinateBounds( new MICoordinate( minLat, minLng ), new MICoordinate( maxLat, maxLng ) ) : null;
    }

    /**
     * True when the two boxes share at least one point; touching edges count.
     */
    boolean intersects( MICoordinateBounds other )
    {
        // Requires overlap on both axes, each tested with <=; for example, latitudes 0..1 and 1..2
        // meet at 1 and so intersect.
        return southWest.lat <= other.northEast.lat && other.southWest.lat <= northEast.lat &&
                southWest.lng <= other.northEast.lng && other.southWest.lng <= northEast.lng;
    }
}
