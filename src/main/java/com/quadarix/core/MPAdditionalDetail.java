/*
 * Gson fills the four fields from the JSON names on them, and the detail type is the one field
 * with a public getter.
 */
package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

/**
 * One more detail of a location, of a detail type:
 * {"key": "phone1", "detailType": "phone", "displayText": "Front desk", "value": "+45 1234"}.
 */
public class MPAdditionalDetail
{
    @SerializedName( "key" )
    private String key;

    @SerializedName( "detailType" )
    private MPDetailType detailType;

    @SerializedName( "displayText" )
    private String displayText;

    @SerializedName( "value" )
    private String value;

    public MPDetailType getDetailType()
    {
        return detailType;
    }
}
