/*
 * Gson fills both fields from the JSON keys named in the annotations; only the id has a getter.
 */
package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

/**
 * The data set of an API key: {"id": "...", "name": "..."}.
 */
public class MPDataSet
{
    @SerializedName( "id" )
    private String id;

    @SerializedName( "name" )
    private String name;

    public String getId()
    {
        return id;
    }
}
