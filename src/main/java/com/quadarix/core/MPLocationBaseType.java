/*
 * Maps the type names in location JSON to base types, falling back to POI.
 */
package com.quadarix.core;

import java.util.Locale;

/**
 * The base type of a location, from the "locationType" property of its JSON.
 */
public enum MPLocationBaseType
{
    POI( "poi" ),
    AREA( "area" ),
    ROOM( "room" ),
    FLOOR( "floor" ),
    BUILDING( "building" ),
    VENUE( "venue" ),
    ASSET( "asset" );

    private final String typeName;

    MPLocationBaseType( String typeName )
    {
        this.typeName = typeName;
    }

    /**
     * Case-insensitive; an unknown or null name gives POI.
     */
    public static MPLocationBaseType fromTypeName( String name )
    {
        if( name != null ) {
            // Locale.ROOT keeps the lowercasing independent of the device language, so "ROOM" and
            // "Room" both give ROOM; a name such as "desk" matches nothing and ends at POI.
            String lower = name.toLowerCase( Locale.ROOT );
            for( MPLocationBaseType type : values() ) {
                if( type.typeName.equals( lower ) ) {
                    return type;
                }
            }
        }
        return POI;
    }
}
