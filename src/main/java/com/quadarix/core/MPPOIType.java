/*
 * Reads one location type from JSON. The key stays package-visible for lookups within the SDK,
 * while name and selectability are public.
 */
package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

/**
 * A location type of the solution: {"key": "meetingroom", "name": "meetingroom",
 * "selectable": true}. A location's "type" names the key; queries name types by name. A missing
 * "selectable" means selectable.
 */
public class MPPOIType
{
    @SerializedName( "key" )
    String key;

    @SerializedName( "name" )
    private String name;

    @SerializedName( "selectable" )
    private Boolean selectable;

    public String getName()
    {
        return name;
    }

    public boolean isSelectable()
    {
        return selectable == null || selectable;
    }
}
