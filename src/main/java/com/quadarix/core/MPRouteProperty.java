/*
 * Wraps one float read from the JSON key "value". Its unit depends on what the property measures.
 */
package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

/**
 * A value of a route, leg or step, such as its distance in meters or its duration in seconds.
 *
 * @see MPRouteLeg
 */
public class MPRouteProperty {

    @SerializedName("value")
    private float value;

    public MPRouteProperty(float value) {
        this.value = value;
    }

    public float getValue() {
        return value;
    }
}
