/*
 * Holds a private copy of a list of PathGraphs, empty for a null list, and can join several
 * collections into one.
 */
package com.quadarix.core;

import java.util.ArrayList;
import java.util.List;

/**
 * The route network graphs of one or more venues.
 */
final class GraphCollection {

    private final List<PathGraph> graphs;

    GraphCollection(List<PathGraph> graphs) {
        this.graphs = graphs != null ? new ArrayList<>(graphs) : new ArrayList<>(0);
    }

    List<PathGraph> getGraphs() {
        return graphs;
    }

    /**
     * One collection of the graphs of all the given collections; null entries are skipped.
     */
    static GraphCollection merge(List<GraphCollection> collections) {
        // Order and duplicates are kept: merging A with two graphs, a null, and B with one graph
        // gives three graphs, A's first. The list passed in must itself be non-null.
        List<PathGraph> all = new ArrayList<>();
        for (GraphCollection c : collections) {
            if (c != null) {
                all.addAll(c.graphs);
            }
        }
        return new GraphCollection(all);
    }
}
