package com.quadarix.core;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.quadarix.core.models.MPLatLng;

/**
 * MPRouteCoordinate contains a lat/lng coordinate.
 * <p>
 * This class describes the lat/lng coordinate of the start and end location of each
 * part of the route, together with a floor index, an optional floor name and a text label.
 *
 * @see MPPoint
 * @see MPRouteLeg
 */
public class MPRouteCoordinate {

    @SerializedName("floor_name")
    private String floorName;

    @SerializedName("lng")
    public double longitude;

    @SerializedName("lat")
    public double latitude;

    @SerializedName("zLevel")
    private double floorIndex;

    public java.lang.String label;

    MPLatLng latLng;

    public MPRouteCoordinate() {
    }

    /**
     * @param lat   MP Latitude.
     * @param lng   MP Longitude.
     * @param floor The floor index.
     */
    public MPRouteCoordinate(double lat, double lng, double floor) {
        latitude = lat;
        longitude = lng;
        floorIndex = floor;
    }

    public MPRouteCoordinate(MPPoint point) {
        latitude = point.getLat();
        longitude = point.getLng();
        floorIndex = point.getFloorIndex();
    }

    /**
     * Calculate distance from this coordinate to the given parameter
     * coordinate.
     *
     * @param to Coordinate to get Distance to.
     * @return Distance in meters.
     */
    public double distanceTo(MPRouteCoordinate to) {
        // Mean Earth radius in meters. This is the haversine formula on a sphere, and floor index
        // is ignored, so two points stacked on different floors are 0 m apart.
        double R = 6371000;
        double dLat = getRad(to.getLat() - this.latitude);
        double dLng = getRad(to.getLng() - this.longitude);
        // a is the squared half-chord between the two points and lies in [0, 1]. It uses
        // this.latitude directly rather than the getter, and the same holds for to.latitude.
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                Math.cos(getRad(this.latitude)) * Math.cos(getRad(to.latitude)) *
                        Math.sin(dLng / 2) * Math.sin(dLng / 2);
        // c is the central angle in radians. Multiplying it by R gives the arc length in meters.
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        return R * c;
    }

    public static double getRad(double d) {
        // Degrees to radians, i.e. pi/180. For example, 180 becomes about 3.14159.
        return d * 0.017453292519943295;
    }

    /**
     * The z-index (i.e. floor/altitude) of the coordinate.
     *
     * @return The zIndex of the coordinate.
     */
    public double getFloorIndex() {
        return floorIndex;
    }

    /**
     * Get a human readable name of the floor the coordinate is positioned on. If the floor has a name, it will return a string
     * representing the floor name. If the floor has no name, it will return a string representing the numerical value of floor
     * index.
     *
     * @return the human readable name of the floor the coordinate is positioned on.
     */
    public String getFloorName() {
        // Use the floor name given in the JSON, if any
        if (floorName != null && !TextUtils.isEmpty(floorName)) {
            return floorName;
        }

        // Otherwise look up the floor's display name in the loaded buildings
        if (QuadaRix.getBuildings() != null) {
            // The building is looked up by this coordinate's position, so the floor display name
            // comes from whichever building contains the point.
            MPBuilding b = QuadaRix.getBuildings().getBuilding(getLatLng());
            if (b != null) {
                // The cast truncates toward zero, so floor index 1.7 looks up floor 1 and -0.5
                // looks up floor 0. The fallback string below uses the same truncation.
                MPFloor f = b.getFloorByIndex((int) floorIndex);
                if (f != null && f.getDisplayName() != null) {
                    return f.getDisplayName();
                }
            }
        }

        // Fall back to the floor index as an integral number
        return Integer.toString((int) floorIndex);
    }

    /**
     * Latitude
     *
     * @return The latitude.
     */
    public double getLat() {
        return latitude;
    }

    /**
     * Longitude.
     *
     * @return The longitude.
     */
    public double getLng() {
        return longitude;
    }

    public MPLatLng getLatLng() {
        // The value is built lazily and cached. setLat and setLng call clearLatLng so the next
        // call rebuilds it from the current latitude and longitude.
        if (latLng == null) {
            latLng = new MPLatLng(latitude, longitude);
        }
        return latLng;
    }

    /**
     * Gets the bearing from this coordinate to another.
     *
     * @param to Other endpoint to calculate bearing to.
     * @return bearing in degrees from 0 to 360deg from this coordinate to the other.
     **/
    public double bearing(MPRouteCoordinate to) {

        double lat1 = toRadians(this.latitude);
        double lon1 = toRadians(this.longitude);
        double lat2 = toRadians(to.getLat());

        double deltaLon = toRadians(to.getLng() - this.longitude);

        double y = Math.sin(deltaLon) * Math.cos(lat2);

        double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(deltaLon);

        // atan2 returns -pi..pi. 57.29577951308232 is 180/pi, and adding 360 before the modulo
        // maps the result into [0, 360). For example, -90 becomes 270, and 45 stays 45.
        return (Math.atan2(y, x) * 57.29577951308232 + 360) % 360;
    }

    @Deprecated(since = "4.1.0")
    public double getZIndex() {
        return getFloorIndex();
    }

    /**
     * The z-index (i.e. floor/altitude) of the coordinate.
     *
     * @param index The zIndex of the coordinate.
     */
    public void setFloorIndex(double index) {
        floorIndex = index;
    }

    /**
     * Define a human readable name of the floor that the coordinate positions on.
     *
     * @param name the human readable name of the floor that the coordinate positions on.
     */
    public void setFloorName(String name) {
        floorName = name;
    }

    /**
     * Latitude.
     *
     * @param lat The latitude.
     */
    public void setLat(double lat) {
        latitude = lat;
        clearLatLng();
    }

    /**
     * Longitude.
     *
     * @param lng The longitude.
     */
    public void setLng(double lng) {
        longitude = lng;
        clearLatLng();
    }

    @Deprecated(since = "4.1.0")
    public void setZIndex(double zIndex) {
        setFloorIndex(zIndex);
    }

    @Override
    public String toString() {
        // Returns the default Object representation, not the coordinates.
        return super.toString();
    }

    private static double toRadians(double d) {
        return d * 0.017453292519943295;
    }

    /**
     * Dropping the cached MPLatLng forces getLatLng to rebuild it on its next call.
     */
    void clearLatLng() {
        latLng = null;
    }

}
