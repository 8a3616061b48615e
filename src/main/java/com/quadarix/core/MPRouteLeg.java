package com.quadarix.core;

import com.google.gson.annotations.SerializedName;
import com.quadarix.core.models.MPLatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * MPRouteLeg contains information about a leg (route part) of a QuadaRix route.
 * <p>
 * This class represents a whole leg (part) of a route with a start and destination,
 * made up of a list of steps.
 *
 * @see MPRouteStep
 * @see MPRoute
 */

public class MPRouteLeg {
    @SerializedName("distance")
    private MPRouteProperty distance;

    @SerializedName("duration")
    private MPRouteProperty duration;

    @SerializedName("end_address")
    private String endAddress;

    @SerializedName("end_location")
    private MPRouteCoordinate endLocation;

    @SerializedName("start_address")
    private String startAddress;

    @SerializedName("start_location")
    private MPRouteCoordinate startLocation;

    @SerializedName("arrival_time")
    private MPRouteProperty arrivalTime;

    @SerializedName("departure_time")
    private MPRouteProperty departureTime;

    @SerializedName("steps")
    private List<MPRouteStep> steps;

    @SerializedName("leg_start_reason")
    private String legStartReason;

    @SerializedName("leg_end_reason")
    private String legEndReason;

    @SerializedName("stop_index")
    private Integer stopIndex;

    /**
     * Lazily built caches derived from steps, where null means not yet built. Only setSteps resets
     * them, so changes made to the list returned by getSteps are not reflected once a cache
     * exists.
     */
    private List geometry;
    private List points;
    private List latLngs;

    private boolean quadaRix;

    /**
     * Only this constructor guarantees a non-null steps list. The others store the caller's list
     * as given, by reference.
     */
    public MPRouteLeg() {
        steps = new ArrayList<>();
    }

    /**
     * Raw float values are wrapped in new MPRouteProperty objects. Arrival and departure times
     * stay null.
     */
    public MPRouteLeg(float dist, float time, MPPoint startLoc, MPPoint endLoc, List<MPRouteStep> stps) {
        distance = new MPRouteProperty(dist);
        duration = new MPRouteProperty(time);
        startLocation = new MPRouteCoordinate(startLoc);
        endLocation = new MPRouteCoordinate(endLoc);
        arrivalTime = null;
        departureTime = null;
        steps = stps;
    }

    public MPRouteLeg(MPRouteProperty dist, MPRouteProperty time, MPPoint startLoc, MPPoint endLoc, List<MPRouteStep> stps) {
        distance = dist;
        duration = time;
        startLocation = new MPRouteCoordinate(startLoc);
        endLocation = new MPRouteCoordinate(endLoc);
        arrivalTime = null;
        departureTime = null;
        steps = stps;
    }

    /**
     * This is a shallow copy. The steps list is new but holds the same step objects. Start and end
     * locations are rebuilt from the first and last step points, not from the source leg's
     * startLocation and endLocation, so the source's floor names and labels are not carried over.
     * Times, reasons, stop index and the QuadaRix flag are not copied.
     */
    public MPRouteLeg(MPRouteLeg leg) {
        distance = new MPRouteProperty(leg.getDistance());
        duration = new MPRouteProperty(leg.getDuration());
        startLocation = leg.getStartPoint() != null ? new MPRouteCoordinate(leg.getStartPoint()) : null;
        endLocation = leg.getEndPoint() != null ? new MPRouteCoordinate(leg.getEndPoint()) : null;
        arrivalTime = null;
        departureTime = null;
        startAddress = leg.getStartAddress();
        endAddress = leg.getEndAddress();
        steps = new ArrayList<>(leg.getSteps());
    }

    void setQuadaRix(boolean flag) {
        quadaRix = flag;
    }

    void setStartLocation(MPRouteCoordinate startLoc) {
        startLocation = startLoc;
    }

    /**
     * Distance of the leg
     *
     * @return distance of the leg
     */
    public float getDistance() {
        // Requires distance to be set, either from JSON or via setDistance. A leg built by the
        // no-argument constructor has none until then.
        return distance.getValue();
    }

    /**
     * Duration of the leg
     *
     * @return duration of the leg
     */
    public float getDuration() {
        return duration.getValue();
    }

    /**
     * The human readable address of the leg end location
     *
     * @return The human readable address of the leg end location
     */
    public String getEndAddress() {
        return endAddress;
    }

    /**
     * The end location of the leg
     *
     * @return The end location of the leg
     */
    public MPRouteCoordinate getEndLocation() {
        return endLocation;
    }

    /**
     * Returns the last point of the leg
     *
     * @return the last point of the leg, or null if the leg has no steps
     */
    public MPPoint getEndPoint() {
        // Null when the leg has no steps.
        if (steps.size() > 0) {
            return steps.get(steps.size() - 1).getEndPoint();
        }

        return null;
    }

    /**
     * Returns all points of every step along the leg
     *
     * @return List of all the points of the leg as a list of {@link MPRouteCoordinate}
     */
    public List<MPRouteCoordinate> getGeometry() {
        // Built once from the current steps. Null steps and steps without geometry are skipped,
        // and the points are appended in step order.
        if (geometry == null) {
            geometry = new ArrayList<MPRouteCoordinate>();
            for (MPRouteStep step : steps) {
                if (step != null) {
                    List<MPRouteCoordinate> stepGeometry = step.getGeometry();
                    if (stepGeometry != null) {
                        geometry.addAll(stepGeometry);
                    }
                }
            }
        }

        return geometry;
    }

    /**
     * The list of polyline points of the leg
     *
     * @return the list of polyline points of the leg
     */
    public List<MPLatLng> getLatLngs() {
        if (latLngs == null) {
            // steps.size() is only an initial capacity; each step may contribute many lat/lngs.
            // Unlike getGeometry, null steps are not skipped here.
            latLngs = new ArrayList<>(steps.size());
            for (MPRouteStep step : steps) {
                latLngs.addAll(step.getLatLngs());
            }
        }

        return latLngs;
    }

    /**
     * Returns the reason why this leg is ending
     *
     * @return the reason why this leg is ending
     */
    public String getLegEndReason() {
        return legEndReason;
    }

    /**
     * Returns the reason why this leg is starting
     *
     * @return the reason why this leg is starting
     */
    public String getLegStartReason() {
        return legStartReason;
    }

    /**
     * Returns the list of geometry points of the leg
     *
     * @return the list of geometry points of the leg
     */
    public List<MPPoint> getPoints() {
        // Cached after the first call, in step order. setSteps clears it.
        if (points == null) {
            points = new ArrayList<>();
            for (MPRouteStep step : steps) {
                points.addAll(step.getPoints());
            }
        }

        return points;
    }

    /**
     * The human readable address of the leg start Stop.
     *
     * @return The human readable address of the leg start Stop
     */
    public String getStartAddress() {
        return startAddress;
    }

    /**
     * Returns The start location of the leg
     *
     * @return the start location of the leg
     */
    public MPRouteCoordinate getStartLocation() {
        return startLocation;
    }

    /**
     * Returns the first point of the leg
     *
     * @return the first point of the leg
     */
    public MPPoint getStartPoint() {
        if (steps.size() > 0) {
            return steps.get(0).getStartPoint();
        }

        return null;
    }

    /**
     * Returns the list of step of the leg
     *
     * @return the list of step of the leg
     */
    public List<MPRouteStep> getSteps() {
        return steps;
    }

    /**
     * The index of the Stop in the route the leg is associated with
     *
     * @return The index of the Stop in the route the leg is associated with
     */
    public Integer getStopIndex() {
        return stopIndex;
    }

    /**
     * Whether this leg is flagged as a QuadaRix leg.
     *
     * @return flag showing if this leg was a QuadaRix leg
     */
    public boolean isQuadaRix() {
        return quadaRix;
    }

    /**
     * Set the distance of the leg
     *
     * @param dist the distance
     */
    public void setDistance(MPRouteProperty dist) {
        distance = dist;
    }

    /**
     * Set the duration of the leg
     *
     * @param time the duration
     */
    public void setDuration(MPRouteProperty time) {
        duration = time;
    }

    /**
     * Will update the leg end address.
     *
     * @param address The new human readable end address for the leg.
     */
    public void setEndAddress(String address) {
        endAddress = address;
    }

    /**
     * Will update the leg start address.
     *
     * @param address The new human readable start address for the leg.
     */
    public void setStartAddress(String address) {
        startAddress = address;
    }

    /**
     * Set the list of steps of the leg
     *
     * @param stps updated list of steps
     */
    public void setSteps(List<MPRouteStep> stps) {
        // Clears every derived cache so the next getter call rebuilds it from the new list.
        steps = stps;
        geometry = null;
        points = null;
        latLngs = null;
    }

    void setEndLocation(MPRouteCoordinate endLocation) {
        this.endLocation = endLocation;
    }

    /**
     * Set the reason why this leg is starting
     *
     * @param legStartReason reason why this leg is starting
     */
    void setLegStartReason(String legStartReason) {
        this.legStartReason = legStartReason;
    }

    /**
     * Set the reason why this leg is ending
     *
     * @param legEndReason reason why this leg is ending
     */
    void setLegEndReason(String legEndReason) {
        this.legEndReason = legEndReason;
    }

    /**
     * Returns the human readable name of the floor where the leg ends
     *
     * @return the human readable name of the floor where the leg ends, or an empty string if unknown
     */
    public String getEndFloorName() {
        // An explicit endLocation takes priority. Otherwise the last step's end location is used.
        // The empty string is returned only when there is neither.
        if (endLocation != null) {
            return endLocation.getFloorName();
        } else {
            if (steps != null && steps.size() > 0) {
                return steps.get(steps.size() - 1).getEndLocation().getFloorName();
            }
        }

        return "";
    }

    /**
     * Returns the human readable name of the floor where the leg starts
     *
     * @return the human readable name of the floor where the leg starts, or an empty string if unknown
     */
    public String getStartFloorName() {
        // An explicit startLocation takes priority, then the first step's start location. Returns
        // an empty string when neither exists.
        if (startLocation != null) {
            return startLocation.getFloorName();
        } else {
            if (steps != null && steps.size() > 0) {
                return steps.get(0).getStartLocation().getFloorName();
            }
        }

        return "";
    }

    /**
     * Set the Stop index for this leg
     *
     * @param stopIndex index for this leg
     */
    void setStopIndex(Integer stopIndex) {
        this.stopIndex = stopIndex;
    }
}
