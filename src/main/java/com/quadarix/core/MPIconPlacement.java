/*
 * Names where an icon sits, read from JSON by the lowercase names given in SerializedName, and
 * turns that into the words the map's style uses.
 */
package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

/**
 * Where a location's icon sits relative to its anchor.
 */
public enum MPIconPlacement
{
    @SerializedName( "center" )
    CENTER,
    @SerializedName( "above" )
    ABOVE,
    @SerializedName( "below" )
    BELOW,
    @SerializedName( "left" )
    LEFT,
    @SerializedName( "right" )
    RIGHT;

    /**
     * @return the side of the anchor the icon is on, as the map's style names it: "center",
     * "top", "bottom", "left" or "right"
     */
    public String convertToString()
    {
        // Only ABOVE and BELOW change their names; CENTER reaches the default branch.
        switch( this ) {
            case ABOVE:
                return "top";
            case BELOW:
                return "bottom";
            case LEFT:
                return "left";
            case RIGHT:
                return "right";
            default:
                return "center";
        }
    }
}
