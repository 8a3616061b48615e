/*
 * A route read by Gson, with its legs in order under the "legs" key.
 */
package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * A route from an origin to a destination, made up of legs; a new leg starts where the route
 * changes floor or reaches a stop.
 *
 * @see MPRouteLeg
 * @see MPDirectionsRenderer
 */
public class MPRoute {

    /**
     * The empty-list default stays when the JSON has no "legs" key. getLegs returns this live
     * list, not a copy.
     */
    @SerializedName("legs")
    private List<MPRouteLeg> legs = new ArrayList<>();

    public List<MPRouteLeg> getLegs() {
        return legs;
    }
}
