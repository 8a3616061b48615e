/*
 * Gson maps each constant from the camel-case name on it, such as "removeLabelFirst"; an unknown
 * name gives null.
 */
package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

/**
 * What the map does when markers overlap.
 */
public enum MPCollisionHandling
{
    @SerializedName( "allowOverlap" )
    ALLOW_OVERLAP,
    @SerializedName( "removeIconAndLabel" )
    REMOVE_ICON_AND_LABEL,
    @SerializedName( "removeLabelFirst" )
    REMOVE_LABEL_FIRST,
    @SerializedName( "removeIconFirst" )
    REMOVE_ICON_FIRST
}
