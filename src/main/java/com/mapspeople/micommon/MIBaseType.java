/*
 * Lists the kinds of location, from a point of interest up to a venue, plus assets.
 */
package com.mapspeople.micommon;

/**
 * The base type of a location in the location service.
 */
public enum MIBaseType
{
    POI,
    AREA,
    ROOM,
    FLOOR,
    BUILDING,
    VENUE,
    ASSET
}
