/*
 * Gson-mapped location record whose fields are filled from the JSON keys named in the annotations.
 * getName turns escaped line breaks into real ones, and the status bit flags decide whether the
 * location is active and searchable.
 */
package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.List;

class LocationJson
{

    @SerializedName("name")
    String name;

    @SerializedName("locationType")
    String locationType;

    @SerializedName("description")
    String description;

    @SerializedName("categories")
    HashMap<String, String> categories;

    @SerializedName("type")
    String type;

    @SerializedName("contact")
    HashMap<String, MPDataField> contact;

    @SerializedName("fields")
    HashMap<String, MPDataField> fields;

    @SerializedName("externalId")
    String externalId;

    @SerializedName("activeFrom")
    Long activeFrom;

    @SerializedName("activeTo")
    Long activeTo;

    @SerializedName("imageURL")
    String imageUrl;

    @SerializedName("venue")
    String venue;

    @SerializedName("building")
    String building;

    @SerializedName("floor")
    String floor;

    @SerializedName("anchor")
    MPPoint anchor;

    @SerializedName("aliases")
    String[] aliases;

    @SerializedName("floorName")
    String floorName;

    @SerializedName("displayRule")
    MPImmutableDisplayRule displayRule;

    /**
     * The default is kept only when the key is absent, since Gson runs the implicit no-arg
     * constructor.
     */
    @SerializedName("locationSettings")
    MPLocationSettings locationSettings = new MPLocationSettings(null);

    @SerializedName("additionalDetails")
    List<MPAdditionalDetail> additionalDetails;

    @SerializedName("bookable")
    Boolean bookable;

    @SerializedName("status")
    Integer status;


    public String getName()
    {
        // Replaces the two characters backslash and n with a real newline, so a stored Room\nA
        // becomes two lines.
        return this.name != null ? this.name.replace("\\n", "\n") : null;
    }

    final boolean isActive()
    {
        // A null status means active; otherwise bit 0 decides, so status 2 is inactive and 3 is
        // active.
        return this.status == null || ( this.status & 1 ) != 0;
    }

    final boolean isSearchable()
    {
        // Bit 1 decides, so status 2 or 3 is searchable and 1 is not; a null status means
        // searchable.
        return this.status == null || ( this.status & 2 ) != 0;
    }

}
