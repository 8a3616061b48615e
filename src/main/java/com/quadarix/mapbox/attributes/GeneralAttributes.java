/*
 * Gives each shared feature property a single constant, so the code that writes the GeoJSON and
 * the code that reads it use the same key string.
 */
package com.quadarix.mapbox.attributes;

/**
 * Names of the feature properties that the map's layers and click handling read, shared by every
 * feature that the adapter writes to a source.
 */
public enum GeneralAttributes {
    LOCATIONID("locationId"),
    SELECTABLE("selectable"),
    ISFEATURE("isFeature"),
    ISPOLYGON("isPolygon"),
    ISCLIPLAYER("isClipLayer"),
    IS2DFEATURE("is2DFeature"),
    IS3DFEATURE("is3DFeature");

    /**
     * The exact key stored in a feature's properties; name() would give the constant's own name,
     * such as "LOCATIONID" instead of "locationId".
     */
    private final String attribute;

    GeneralAttributes(String attribute) {
        this.attribute = attribute;
    }

    /**
     * @return the property name in the features' GeoJSON
     */
    public String getAttribute() {
        return attribute;
    }
}
