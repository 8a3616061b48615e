/*
 * A step of a route leg, read by Gson, that gives its path in two shapes: MPPoint with a floor,
 * and MPLatLng. Both come from the per-point geometry when it is present, and from the encoded
 * polyline otherwise. The start and end are kept as route coordinates and turned into new MPPoint
 * objects on each call.
 */
package com.quadarix.core;

import com.google.gson.annotations.SerializedName;
import com.quadarix.core.models.MPLatLng;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A step of a route leg: a stretch walked or driven the same way, from its start location to its
 * end location.
 *
 * @see MPRouteLeg
 */
public class MPRouteStep {

    @SerializedName("start_location")
    private MPRouteCoordinate startLocation;

    @SerializedName("end_location")
    private MPRouteCoordinate endLocation;

    /**
     * The step's points with their floors; steps outside buildings may give only a polyline.
     */
    @SerializedName("geometry")
    private List<MPRouteCoordinate> geometry;

    @SerializedName("polyline")
    private MPRoutePolyline polyline;

    /**
     * The kind of way the step takes, e.g. "elevator", "escalator" or "steps".
     */
    @SerializedName("highway")
    private String highway;

    public MPRouteCoordinate getStartLocation() {
        return startLocation;
    }

    public MPRouteCoordinate getEndLocation() {
        return endLocation;
    }

    /**
     * Builds a new MPPoint on every call, carrying the floor index with the lat and lng. It needs
     * start_location to have been present in the JSON.
     */
    public MPPoint getStartPoint() {
        return new MPPoint(startLocation.getLat(), startLocation.getLng(), startLocation.getFloorIndex());
    }

    public MPPoint getEndPoint() {
        return new MPPoint(endLocation.getLat(), endLocation.getLng(), endLocation.getFloorIndex());
    }

    public List<MPRouteCoordinate> getGeometry() {
        return geometry;
    }

    public String getHighway() {
        return highway;
    }

    /**
     * @return the geometry's points, or else the decoded polyline's
     */
    public List<MPPoint> getPoints() {
        // The geometry wins even when a polyline is also present. An empty geometry list counts as
        // absent, so the polyline is used instead.
        if (geometry != null && !geometry.isEmpty()) {
            List<MPPoint> points = new ArrayList<>(geometry.size());
            for (MPRouteCoordinate c : geometry) {
                points.add(new MPPoint(c.getLat(), c.getLng(), c.getFloorIndex()));
            }
            return points;
        }
        // Arrays.asList gives a fixed-size list over the array the polyline returns, so callers
        // cannot add to it. With neither source, an empty list comes back, never null.
        return polyline != null ? Arrays.asList(polyline.getPoints()) : new ArrayList<>(0);
    }

    /**
     * @return the geometry's lat/lngs, or else the decoded polyline's
     */
    public List<MPLatLng> getLatLngs() {
        // Uses the same order of preference as getPoints, so both lists describe the same path;
        // these lat/lngs carry no floor.
        if (geometry != null && !geometry.isEmpty()) {
            List<MPLatLng> latLngs = new ArrayList<>(geometry.size());
            for (MPRouteCoordinate c : geometry) {
                latLngs.add(c.getLatLng());
            }
            return latLngs;
        }
        return polyline != null ? Arrays.asList(polyline.getLatLngs()) : new ArrayList<>(0);
    }
}
