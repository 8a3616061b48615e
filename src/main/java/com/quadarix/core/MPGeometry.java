/*
 * Holds a location's geometry under one abstract type that MPPoint, MPPolygonGeometry and
 * MPMultiPolygonGeometry fill in, each tagged with an iType code that the rest of the package can
 * switch on. GeometryDeserializer is the way in from JSON: it reads the GeoJSON type and hands the
 * coordinates to the matching subclass, letting Gson's context turn nested arrays into double
 * arrays.
 */
package com.quadarix.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quadarix.core.models.MPLatLng;

import java.lang.reflect.Type;

/**
 * A GeoJSON geometry of a location: a point, a polygon or a multipolygon.
 */
public abstract class MPGeometry
{
    /**
     * 0 = point, 4 = polygon, 5 = multipolygon
     */
    final int iType;

    MPGeometry( int iType )
    {
        this.iType = iType;
    }

    int getIType()
    {
        return iType;
    }

    /**
     * Frees what the geometry holds besides its coordinates; these geometries hold nothing more.
     */
    void release()
    {
    }

    /**
     * True when the point lies inside this geometry (for a point: equals it).
     */
    public abstract boolean isInside( MPLatLng point );

    /**
     * The area in square meters; a point has none.
     */
    public double getArea()
    {
        return 0;
    }

    /**
     * Reads a GeoJSON geometry: {"type": "Point" | "Polygon" | "MultiPolygon", "coordinates": ...},
     * with each position as [longitude, latitude]. An unknown type gives null.
     */
    static class GeometryDeserializer implements JsonDeserializer<MPGeometry>
    {
        @Override
        public MPGeometry deserialize( JsonElement json, Type typeOfT, JsonDeserializationContext context )
        {
            if( json == null || !json.isJsonObject() ) {
                return null;
            }
            JsonObject obj = json.getAsJsonObject();
            // Only missing keys give null here; a "coordinates" value that is present must be an
            // array for the next line.
            if( !obj.has( "type" ) || !obj.has( "coordinates" ) ) {
                return null;
            }
            JsonArray coordinates = obj.getAsJsonArray( "coordinates" );
            switch( obj.get( "type" ).getAsString() ) {
                case "Point":
                    // Latitude, index 1, is passed before longitude, index 0: [12.5, 55.7] gives
                    // 55.7 then 12.5 with z 0, and a third entry, as in [12.5, 55.7, 3.0], becomes
                    // z.
                    double z = coordinates.size() > 2 ? coordinates.get( 2 ).getAsDouble() : 0;
                    return new MPPoint( coordinates.get( 1 ).getAsDouble(), coordinates.get( 0 ).getAsDouble(), z );
                case "Polygon":
                    // A polygon is a list of rings, and each ring is a list of [longitude,
                    // latitude] positions, hence three array levels; a multipolygon adds one more
                    // level for its polygons.
                    return new MPPolygonGeometry( context.deserialize( coordinates, double[][][].class ) );
                case "MultiPolygon":
                    return new MPMultiPolygonGeometry( context.deserialize( coordinates, double[][][][].class ) );
                default:
                    return null;
            }
        }
    }
}
