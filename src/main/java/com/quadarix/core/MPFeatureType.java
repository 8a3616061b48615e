/*
 * Six constants, one per kind of map feature, with no data or behavior.
 */
package com.quadarix.core;

/**
 * The kinds of map features that can be hidden on the map.
 */
public enum MPFeatureType
{
    MODEL_2D,
    MODEL_3D,
    EXTRUSION_3D,
    WALLS_2D,
    WALLS_3D,
    EXTRUDED_BUILDINGS
}
