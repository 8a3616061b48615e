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
    RIGHT
}
