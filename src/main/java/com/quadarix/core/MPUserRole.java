/*
 * A Gson model of a user role whose identity is its key alone.
 */
package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

/**
 * A user role of the solution, which limits what its users see: {"key": "staff", "value":
 * "Staff"}.
 */
public class MPUserRole
{
    @SerializedName( "key" )
    private String key;

    @SerializedName( "value" )
    private String value;

    public String getKey()
    {
        return key;
    }

    @Override
    public boolean equals( Object o )
    {
        // Roles with the same key are equal whatever their value. hashCode uses the same key, so
        // such roles fall together in sets and maps.
        return o instanceof MPUserRole && key != null && key.equals( ( (MPUserRole) o ).key );
    }

    @Override
    public int hashCode()
    {
        return key != null ? key.hashCode() : 0;
    }
}
