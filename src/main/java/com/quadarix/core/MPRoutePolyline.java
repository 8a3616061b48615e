/*
 * Keeps the encoded polyline string read from JSON, decodes it on first request into cached
 * lat/lng pairs, and from those builds and caches points placed on floor index 0.
 */
package com.quadarix.core;

import com.google.gson.annotations.SerializedName;
import com.quadarix.core.models.MPLatLng;

public class MPRoutePolyline {

    @SerializedName("points")
    private String encodedPoints;
    private MPLatLng[] latLngs;
    /**
     * Being transient, this cached array is skipped by Gson.
     */
    private transient MPPoint[] points;

    public MPLatLng[] getLatLngs() {
        if (latLngs == null) {
            latLngs = PolylineDecoder.decode(encodedPoints);
        }
        return latLngs;
    }

    public MPPoint[] getPoints() {
        if (points == null) {
            MPLatLng[] llarr = getLatLngs();
            points = new MPPoint[llarr.length];
            int i = llarr.length;
            // Fills the array from the last index down; a zero-length decode leaves an empty
            // array.
            while (--i >= 0) {
                MPLatLng ll = llarr[i];
                points[i] = new MPPoint(ll.getLat(), ll.getLng(), 0);
            }
        }

        return points;
    }

    public String getPointsEncoded() {
        return encodedPoints;
    }

}
