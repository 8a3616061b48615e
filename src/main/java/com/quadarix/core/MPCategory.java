/*
 * Gson fills key and value from JSON; groupIndex, being transient, is never read from JSON and
 * starts at 0.
 */
package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

/**
 * A category of locations: its key and its name in the current language.
 */
public class MPCategory
{
    @SerializedName( "key" )
    private String key;

    @SerializedName( "value" )
    private String value;

    /**
     * Index in the location service's groups, set when the groups are registered.
     */
    transient int groupIndex;

    public String getKey()
    {
        return key;
    }

    public String getValue()
    {
        return value;
    }
}
