/*
 * The three label kinds with their JSON names; each also carries the same string for comparisons
 * in the map style.
 */
package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

/**
 * How a location's label is drawn: floating over the map, flat on it, or on a graphic background.
 */
public enum MPLabelType
{
    @SerializedName( "floating" )
    FLOATING( "floating" ),
    @SerializedName( "flat" )
    FLAT( "flat" ),
    @SerializedName( "graphic" )
    GRAPHIC( "graphic" );

    /**
     * Equals the constant's serialized name, e.g. FLAT gives "flat".
     */
    private final String typeValue;

    MPLabelType( String typeValue )
    {
        this.typeValue = typeValue;
    }

    /**
     * @return the value the map's style compares the label type with
     */
    public String getTypeValue()
    {
        return typeValue;
    }
}
