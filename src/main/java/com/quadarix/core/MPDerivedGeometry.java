/*
 * A Gson target with package-visible fields and no methods; code in the same package reads id and
 * geometry directly.
 */
package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

/**
 * A geometry the service derives for a location or floor (a wall, an extrusion or a floor plan),
 * known by that location's or floor's id: {"id": "...", "geometry": {GeoJSON geometry}}.
 */
public class MPDerivedGeometry
{
    @SerializedName( "id" )
    String id;

    @SerializedName( "geometry" )
    MPGeometry geometry;
}
