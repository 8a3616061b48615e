package com.quadarix.core;

abstract class GeoMath2 {

    /**
     * sin²(θ/2), the haversine of θ, with θ in radians.
     */
    static double halfSineSquared(double angle) {
        double s = Math.sin(angle * 0.5);
        return s * s;
    }

    /**
     * Inverts the haversine: h in 0..1 gives an angle of 0..π radians.
     */
    static double inverseHaversine(double h) {
        return 2 * Math.asin(Math.sqrt(h));
    }

    static double haversineTerm(double lat1, double lat2, double deltaLong) {
        return halfSineSquared(lat1 - lat2) + halfSineSquared(deltaLong) *
                Math.cos(lat1) * Math.cos(lat2);
    }

    /**
     * Edges are inclusive, e.g. w=100 and pad=10 accepts x from 10 to 90.
     */
    static boolean isInsideBounds(int x, int y, int w, int h, int pad) {
        return x >= (0 + pad) && x <= (w - pad) && y >= (0 + pad) && y <= (h - pad);
    }

}
