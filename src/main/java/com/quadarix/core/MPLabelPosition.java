/*
 * The four sides a label can take, read from the lower-case names in JSON.
 */
package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

/**
 * Where a label sits relative to the icon.
 */
public enum MPLabelPosition
{
    @SerializedName( "top" )
    TOP,
    @SerializedName( "bottom" )
    BOTTOM,
    @SerializedName( "left" )
    LEFT,
    @SerializedName( "right" )
    RIGHT
}
