/*
 * Stores a GeoJSON multipolygon as nested arrays (polygon, then ring, then [longitude, latitude]
 * position). It answers bounds, center, containment and area by handing each polygon to
 * MPPolygonGeometry's static helpers.
 */
package com.quadarix.core;

import com.mapspeople.micommon.MICoordinate;
import com.quadarix.core.models.MPLatLng;
import com.quadarix.core.models.MPLatLngBounds;

import java.util.ArrayList;
import java.util.List;

/**
 * A GeoJSON multipolygon: a list of polygons.
 */
public class MPMultiPolygonGeometry extends MPGeometry
{
    private final double[][][][] coordinates;

    public MPMultiPolygonGeometry( double[][][][] coordinates )
    {
        super( 5 );
        this.coordinates = coordinates;
    }

    public double[][][][] getCoordinates()
    {
        return coordinates;
    }

    public MPLatLngBounds getLatLngBounds()
    {
        List<double[][]> rings = new ArrayList<>();
        // Only each polygon's outer ring goes into the bounds, since its holes lie within it.
        for( double[][][] polygon : coordinates ) {
            rings.add( polygon[0] );
        }
        return MPPolygonGeometry.boundsOf( rings.toArray( new double[0][][] ) );
    }

    /**
     * The center of the bounds of all polygons, or null without polygons.
     */
    public MPPoint getPosition()
    {
        if( coordinates == null || coordinates.length == 0 ) {
            return null;
        }
        MPLatLng center = getLatLngBounds().getCenter();
        return new MPPoint( center.getLat(), center.getLng() );
    }

    @Override
    public boolean isInside( MPLatLng point )
    {
        // A point counts as inside when any one polygon holds it outside that polygon's holes.
        for( double[][][] polygon : coordinates ) {
            if( MPPolygonGeometry.isInside( polygon, point ) ) {
                return true;
            }
        }
        return false;
    }

    @Override
    public double getArea()
    {
        double area = 0;
        // Areas simply add up: polygons of area 70 and 30 give 100.
        for( double[][][] polygon : coordinates ) {
            area += MPPolygonGeometry.areaOf( polygon );
        }
        return area;
    }

    List<List<MICoordinate>> toMIPolygons()
    {
        // All rings of all polygons land in one flat list, each polygon's outer ring ahead of its
        // holes, with nothing marking where one polygon ends.
        List<List<MICoordinate>> rings = new ArrayList<>();
        for( double[][][] polygon : coordinates ) {
            MPPolygonGeometry.toMIRings( polygon, rings );
        }
        return rings;
    }
}
