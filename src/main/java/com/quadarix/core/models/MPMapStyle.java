/*
 * Gson fills both private fields by reflection from the JSON keys; there are no setters, and a
 * missing key leaves its field null.
 */
package com.quadarix.core.models;

import com.google.gson.annotations.SerializedName;

/**
 * A map style that a venue offers, by its folder and display name.
 */
public class MPMapStyle
{
    @SerializedName( "folder" )
    private String folder;

    @SerializedName( "displayName" )
    private String displayName;

    public String getFolder()
    {
        return folder;
    }

    public String getDisplayName()
    {
        return displayName;
    }
}
