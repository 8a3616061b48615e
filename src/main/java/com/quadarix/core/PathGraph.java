/*
 * Holds one graph exactly as Gson reads it from the service's JSON. The nodes and edges are plain
 * lists, and each edge names its end nodes by id string rather than by reference to a node object.
 */
package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * A route network graph of a venue, as the service gives it, known by its graph id: its nodes and
 * the edges that join them both ways.
 *
 * @see GraphCollection
 */
final class PathGraph {

    @SerializedName("graphId")
    String graphId;

    /**
     * Because Gson builds the object through its no-argument constructor, these start as empty
     * lists, so JSON that lacks nodes or edges still gives an empty list to iterate.
     */
    @SerializedName("nodes")
    List<MPNodeData> nodes = new ArrayList<>();

    @SerializedName("edges")
    List<Edge> edges = new ArrayList<>();

    /**
     * An edge between two nodes by their ids, with the kind of way it takes between floors
     * ("steps", "elevator", ...), or none.
     */
    static final class Edge {
        @SerializedName("from")
        String from;

        @SerializedName("to")
        String to;

        @SerializedName("highway")
        String highway;
    }
}
