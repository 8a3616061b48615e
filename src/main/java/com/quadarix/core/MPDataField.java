/*
 * Gson fills both fields from the JSON keys named in the annotations; only the value has a getter,
 * and that getter never returns null.
 */
package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

/**
 * A named text field of a location: {"text": "Reception", "value": "+45 1234"}.
 */
public class MPDataField
{
    @SerializedName( "text" )
    private String text;

    @SerializedName( "value" )
    private String value;

    /**
     * @return the value; "" when the service gave none
     */
    public String getValue()
    {
        return value != null ? value : "";
    }
}
