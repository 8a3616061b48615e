/*
 * Gson fills the fields straight from a node's JSON; toPoint turns the node into an MPPoint with
 * its floor as the floor index.
 */
package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

/**
 * The data of a route network node that a path search reaches.
 *
 * @see PathNode
 */
final class MPNodeData {

    @SerializedName("id")
    String id;

    @SerializedName("lat")
    double lat;

    @SerializedName("lng")
    double lng;

    @SerializedName("floor")
    int floor;

    /**
     * Whether the node is a way in and out of the venue, where an outdoor route joins it.
     */
    @SerializedName("entry")
    boolean entry;

    MPPoint toPoint() {
        return new MPPoint(lat, lng, floor);
    }
}
