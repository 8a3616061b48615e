/*
 * Turns an encoded polyline string into MPLatLng points by reading a latitude delta and a
 * longitude delta for each point and adding each to a running total.
 */
package com.quadarix.core;

import com.quadarix.core.models.MPLatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * Decodes an encoded polyline: each latitude and longitude is the difference from the previous
 * point, in units of 1e-5 degrees, written in 5-bit chunks offset by 63.
 */
final class PolylineDecoder {

    private PolylineDecoder() {
    }

    /**
     * @return the points, or an empty array for a null or empty string
     */
    static MPLatLng[] decode(String encoded) {
        List<MPLatLng> points = new ArrayList<>();
        int length = encoded == null ? 0 : encoded.length();
        int index = 0;
        int lat = 0;
        int lng = 0;
        // Each pass reads two values and yields one point. For "AB" the chars are 65 and 66, so b
        // is 2 and then 3. The 2 is even and becomes 1; the 3 is odd and becomes ~1, which is -2.
        // That gives the point 0.00001, -0.00002.
        while (index < length) {
            int[] delta = new int[2];
            for (int k = 0; k < 2; k++) {
                int result = 0;
                int shift = 0;
                int b;
                do {
                    b = encoded.charAt(index++) - 63;
                    result |= (b & 0x1f) << shift;
                    shift += 5;
                } while (b >= 0x20 && index < length);
                delta[k] = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
            }
            lat += delta[0];
            lng += delta[1];
            points.add(new MPLatLng(lat * 1e-5, lng * 1e-5));
        }
        return points.toArray(new MPLatLng[0]);
    }
}
