package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

/**
 * A route network graph of a venue, as the service gives it, known by its graph id.
 *
 * @see GraphCollection
 */
final class PathGraph {

    @SerializedName("graphId")
    String graphId;
}
