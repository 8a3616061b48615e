/*
 * Stores a GeoJSON polygon and answers its bounds, center, containment and area. The static
 * helpers work on raw ring arrays, so MPMultiPolygonGeometry reuses them for each polygon. Each
 * helper swaps a [longitude, latitude] position into latitude, longitude order when it builds an
 * MPLatLng or MICoordinate.
 */
package com.quadarix.core;

import com.mapspeople.micommon.MICoordinate;
import com.quadarix.core.models.MPLatLng;
import com.quadarix.core.models.MPLatLngBounds;

import java.util.ArrayList;
import java.util.List;

/**
 * A GeoJSON polygon: an outer ring and any holes, each ring a list of [longitude, latitude].
 */
public class MPPolygonGeometry extends MPGeometry
{
    private final double[][][] coordinates;

    public MPPolygonGeometry( double[][][] coordinates )
    {
        super( 4 );
        this.coordinates = coordinates;
    }

    public double[][][] getCoordinates()
    {
        return coordinates;
    }

    public MPLatLngBounds getLatLngBounds()
    {
        // Passes every ring, holes included, to the varargs boundsOf.
        return boundsOf( coordinates );
    }

    /**
     * The center of the outer ring's bounds, or null without points.
     */
    public MPPoint getPosition()
    {
        if( coordinates == null || coordinates.length == 0 || coordinates[0].length == 0 ) {
            return null;
        }
        MPLatLng center = getLatLngBounds().getCenter();
        return new MPPoint( center.getLat(), center.getLng() );
    }

    /**
     * Inside the outer ring and in none of the holes.
     */
    @Override
    public boolean isInside( MPLatLng point )
    {
        return isInside( coordinates, point );
    }

    @Override
    public double getArea()
    {
        return areaOf( coordinates );
    }

    /**
     * The outer ring's area less the holes'.
     */
    static double areaOf( double[][][] polygon )
    {
        double area = 0;
        for( int i = 0; polygon != null && i < polygon.length; i++ ) {
            List<MPLatLng> ring = new ArrayList<>( polygon[i].length );
            for( double[] position : polygon[i] ) {
                ring.add( new MPLatLng( position[1], position[0] ) );
            }
            // The outer ring adds and every later ring, a hole, subtracts: an outer ring of area
            // 100 with a hole of 30 gives 70; a null polygon gives 0.
            area += ( i == 0 ? 1 : -1 ) * GeoMath.absolutePolygonArea( ring );
        }
        return area;
    }

    static boolean isInside( double[][][] polygon, MPLatLng point )
    {
        // A null or empty polygon, or a point outside the outer ring, is outside; a point inside
        // any hole is outside too.
        if( polygon == null || polygon.length == 0 || !ringContains( polygon[0], point ) ) {
            return false;
        }
        for( int i = 1; i < polygon.length; i++ ) {
            if( ringContains( polygon[i], point ) ) {
                return false;
            }
        }
        return true;
    }

    /**
     * Ray casting over the ring's edges; a position is [longitude, latitude].
     */
    static boolean ringContains( double[][] ring, MPLatLng point )
    {
        boolean inside = false;
        double x = point.getLng(), y = point.getLat();
        // j trails i by one, starting at the last position, so the edge from the last position
        // back to the first is tested too.
        for( int i = 0, j = ring.length - 1; i < ring.length; j = i++ ) {
            double xi = ring[i][0], yi = ring[i][1], xj = ring[j][0], yj = ring[j][1];
            // The first test passes only for edges that cross the point's latitude, so horizontal
            // edges are skipped and yj - yi is never zero; the second checks that the crossing
            // lies east of the point. For square (0,0),(10,0),(10,10),(0,10) and point (5,5), only
            // the edges at x 10 and x 0 cross y 5, and only x 10 lies east, so one flip gives
            // inside.
            if( ( yi > y ) != ( yj > y ) && x < ( xj - xi ) * ( y - yi ) / ( yj - yi ) + xi ) {
                inside = !inside;
            }
        }
        return inside;
    }

    static MPLatLngBounds boundsOf( double[][]... rings )
    {
        MPLatLngBounds.Builder builder = new MPLatLngBounds.Builder();
        for( double[][] ring : rings ) {
            for( double[] position : ring ) {
                builder.include( new MPLatLng( position[1], position[0] ) );
            }
        }
        return builder.build();
    }

    static List<List<MICoordinate>> toMIRings( double[][][] polygon, List<List<MICoordinate>> rings )
    {
        // Appends to the caller's list and returns it, so the rings of several polygons can gather
        // in one list.
        for( double[][] ring : polygon ) {
            List<MICoordinate> list = new ArrayList<>( ring.length );
            for( double[] position : ring ) {
                list.add( new MICoordinate( position[1], position[0] ) );
            }
            rings.add( list );
        }
        return rings;
    }

    List<List<MICoordinate>> toMIPolygons()
    {
        return toMIRings( coordinates, new ArrayList<>() );
    }
}
