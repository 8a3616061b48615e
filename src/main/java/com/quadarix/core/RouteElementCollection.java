/*
 * Holds route elements as raw JSON objects and joins several collections into one.
 */
package com.quadarix.core;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The route elements (doors, elevators, stairs and other passages with their restrictions) of
 * one or more venues, each as the service's JSON object.
 */
final class RouteElementCollection {

    private final List<JsonObject> elements;

    RouteElementCollection(List<JsonObject> elements) {
        // The list is copied, so later changes to the caller's list do not show here, and null
        // gives an empty collection.
        this.elements = elements != null ? new ArrayList<>(elements) : new ArrayList<>(0);
    }

    /**
     * One collection of the elements of all the given collections; null entries are skipped.
     */
    static RouteElementCollection merge(List<RouteElementCollection> collections) {
        // Order and duplicates are both kept: [a, b], null and [c] give [a, b, c].
        List<JsonObject> all = new ArrayList<>();
        for (RouteElementCollection c : collections) {
            if (c != null) {
                all.addAll(c.elements);
            }
        }
        return new RouteElementCollection(all);
    }
}
