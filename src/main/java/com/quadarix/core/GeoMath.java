/*
 * Spherical-earth helpers for map code: haversine great-circle distances, a destination point from
 * a distance and heading, signed and absolute polygon areas, the bounds of a point list, and
 * conversion between bounds and zoom levels for a 512-pixel world. Public methods take degrees and
 * convert to radians inside. angularDistance feeds angleDifferenceWrapped, which combines
 * haversineTerm and inverseHaversine. Distances and areas scale by the radius 6.371009E06 meters.
 */
package com.quadarix.core;

import com.quadarix.core.models.MPLatLng;
import com.quadarix.core.models.MPLatLngBounds;

import java.util.List;

import kotlin.math.MathKt;

/** @exclude  */
abstract class GeoMath
{
    public static double distanceMeters(MPLatLng a, MPLatLng b)
    {
        // Multiplies the central angle in radians by the radius, giving meters along the great
        // circle.
        return 6.371009E06 * GeoMath.angularDistance( a, b );
    }

    public static double polygonArea(List positions)
    {
        // The result is signed, with the sign following vertex order; absolutePolygonArea gives
        // the size alone.
        return GeoMath.sphericalPolygonArea( positions, 6.371009E06 );
    }

    public static MPLatLng destinationPoint(MPLatLng point, double distance, double heading)
    {
        // distance divided by the earth radius in meters
        double dist = distance * 1.569610088449098e-07;
        // Heading is in degrees: cos(heading) drives the latitude term and sin(heading) the
        // longitude term, so 0 moves north and 90 moves east.
        heading = Math.toRadians(heading);
        double fromLatRad = Math.toRadians(point.getLat());
        double fromLngRad = Math.toRadians(point.getLng());
        double cosDistance = Math.cos(dist);
        double sinDistance = Math.sin(dist);
        double sinFromLatRad = Math.sin(fromLatRad);
        double cosFromLatRad = Math.cos(fromLatRad);
        double sinLatRad = cosDistance * sinFromLatRad + sinDistance * cosFromLatRad * Math.cos(heading);
        double dLngRad = Math.atan2(sinDistance * cosFromLatRad * Math.sin(heading), cosDistance - sinFromLatRad * sinLatRad);
        double latRad = Math.asin(sinLatRad);
        double lngRad = fromLngRad + dLngRad;
        // Longitude is brought into [-180, 180). For example, 190 becomes positiveModulo(370, 360)
        // - 180 = -170.
        return new MPLatLng(wrapValue(Math.toDegrees(latRad), -90, 90), wrapValue(Math.toDegrees(lngRad), -180, 180));
    }

    protected static double segmentArea(double lat1, double lng1, double lat2, double lng2)
    {
        // The inputs are the tangent of half the co-latitude, as prepared by sphericalPolygonArea,
        // not latitudes. The result is this edge's signed share of the unit-sphere area summed
        // there.
        double deltaLng = lng1 - lng2;
        double t = lat1 * lat2;
        return 2 * Math.atan2(t * Math.sin(deltaLng), 1 + t * Math.cos(deltaLng));
    }

    public static double haversineDistance(MPLatLng a, MPLatLng b)
    {
        double lat1 = a.getLat();
        double lng1 = a.getLng();
        double lat2 = b.getLat();
        double lng2 = b.getLng();

        // Returns meters, the same quantity as distanceMeters, computed through atan2 instead of
        // asin.
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double sindLat = Math.sin(dLat / 2);
        double sindLng = Math.sin(dLng / 2);
        double a2 = sindLat * sindLat + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * sindLng * sindLng;
        double c = 2 * Math.atan2(Math.sqrt(a2), Math.sqrt(1 - a2));
        return 6.371009E06 * c;
    }

    public static MPLatLngBounds boundsOf(List latLngList)
    {
        // Starting from the extreme doubles lets the first point set all four values. An empty
        // list yields a southwest of (MAX_VALUE, MAX_VALUE) and a northeast of (-MAX_VALUE,
        // -MAX_VALUE).
        double minLat = Double.MAX_VALUE;
        double maxLat = -Double.MAX_VALUE;
        double minLng = Double.MAX_VALUE;
        double maxLng = -Double.MAX_VALUE;

        for (MPLatLng latLng : (List<MPLatLng>) latLngList)
        {
            minLat = Math.min(minLat, latLng.getLat());
            maxLat = Math.max(maxLat, latLng.getLat());
            minLng = Math.min(minLng, latLng.getLng());
            maxLng = Math.max(maxLng, latLng.getLng());
        }

        MPLatLng southwest = new MPLatLng(minLat, minLng);
        MPLatLng northeast = new MPLatLng(maxLat, maxLng);
        return new MPLatLngBounds(southwest, northeast);
    }

    public static double angleDifferenceWrapped(double lat1Rad, double lng1Rad, double lat2Rad, double lng2Rad)
    {
        // All arguments are in radians, and the result is the central angle in radians.
        return GeoMath.inverseHaversine(GeoMath.haversineTerm(lat1Rad, lat2Rad, lng1Rad - lng2Rad));
    }

    static double angularDistance(MPLatLng a, MPLatLng b)
    {
        double lat1Rad = Math.toRadians(a.getLat());
        double lng1Rad = Math.toRadians(a.getLng());
        double lat2Rad = Math.toRadians(b.getLat());
        double lng2Rad = Math.toRadians(b.getLng());
        return GeoMath.angleDifferenceWrapped(lat1Rad, lng1Rad, lat2Rad, lng2Rad);
    }

    private static MPLatLngBounds boundsAtZoom(MPLatLngBounds ownBounds, Double zoom, Integer heightInPixels, Integer widthInPixels){
        // Meters per pixel at a given zoom is the circumference spread over 512 pixels, halved at
        // each level. Meter ranges become degrees through range / circumference * 360 and are
        // halved to extend each way from the center. Example: zoom 0 and width 512 give one full
        // circumference, a radius of 180 degrees.
        double earthsCircumference = 40075016.68557849;
        MPLatLng center = ownBounds.getCenter();

        double pixelWorldSize = 512;
        double mapScale = Math.pow(2, zoom);
        double longitudePixels = earthsCircumference / pixelWorldSize / mapScale;
        double latitudeMapHeight = earthsCircumference * Math.cos(Math.toRadians(center.getLat()));
        double latitudePixels = latitudeMapHeight / pixelWorldSize / mapScale;

        double longitudeRange = longitudePixels * widthInPixels;
        double latitudeRange = latitudePixels * heightInPixels;

        double latitudeRadius = latitudeRange / earthsCircumference * 360 / 2;
        double longitudeRadius = longitudeRange / earthsCircumference * 360 / 2;

        MPLatLng southWesting = new MPLatLng(center.getLat() - latitudeRadius, center.getLng() - longitudeRadius);
        MPLatLng northEasting = new MPLatLng(center.getLat() + latitudeRadius, center.getLng() + longitudeRadius);

        return new MPLatLngBounds(southWesting, northEasting);
    }

    public static double absolutePolygonArea(List positions)
    {
        return Math.abs(GeoMath.polygonArea(positions));
    }

    static double sphericalPolygonArea(List positions, double radius)
    {
        // Fewer than three points enclose no area, so the result is 0.
        if (positions.size() < 3)
        {
            return 0;
        }
        double total = 0;

        // Starting prev at the last point makes the first edge run from the last vertex to the
        // first, closing the ring without a repeated point.
        MPLatLng prev = (MPLatLng) positions.get(positions.size() - 1);
        double prevTanLat = Math.tan((Math.PI / 2 - Math.toRadians(prev.getLat())) / 2);
        double prevLng = Math.toRadians(prev.getLng());

        for(int i = 0; i < positions.size(); ++i)
        {
            MPLatLng point = (MPLatLng) positions.get(i);
            double tanLat = Math.tan((Math.PI / 2 - Math.toRadians(point.getLat())) / 2);
            double lng = Math.toRadians(point.getLng());
            total += GeoMath.segmentArea(tanLat, lng, prevTanLat, prevLng);
            prevTanLat = tanLat;
            prevLng = lng;
        }

        // The unit-sphere sum times radius squared gives square meters when radius is in meters.
        return total * (radius * radius);
    }

    static double wrapValue(double val, double min, double max)
    {
        // Values already in [min, max) pass through unchanged; max itself wraps to min, so 180
        // gives -180.
        if (val >= min && val < max)
        {
            return val;
        }
        else
        {
            return positiveModulo(val - min, max - min) + min;
        }
    }


    //---------------------------------------------------------------------------------------------
    // clampBoundsToZoom
    //---------------------------------------------------------------------------------------------

    static MPLatLngBounds clampBoundsToZoom(MPLatLngBounds ownBounds, Double maxZoom, Integer heightInPixels, Integer widthInPixels){
        // When the bounds allow zooming to at least one level below the max zoom,
        // use the bounds visible at that level instead.
        if( maxZoom != null && !(maxZoom <= 1) && !(maxZoomFor( ownBounds, heightInPixels, widthInPixels) < (maxZoom - 1)) )
        {
            // Example: maxZoom 20 with bounds that fit at zoom 21 returns the box seen at zoom 19
            // around the same center, while bounds that only fit at 18 stay as given. Zero-size
            // bounds divide by zero in maxZoomFor, give Infinity, and take this branch.
            return boundsAtZoom( ownBounds, maxZoom - 1, heightInPixels, widthInPixels );
        }
        else
        {
            return ownBounds;
        }
    }

    private static double maxZoomFor(MPLatLngBounds ownbounds, Integer heightInPixels, Integer widthInPixels){

        // Solves 512 * 2^z * range / 360 = pixels for z on each axis and keeps the smaller, so the
        // bounds fit both ways. The latitude side is also divided by the cosine of the center
        // latitude. Example: a 360-degree longitude range on 512 pixels gives log2(1) = 0.
        double latitude_range = ownbounds.getNorthEast().getLat() - ownbounds.getSouthWest().getLat();
        double longitude_range = ownbounds.getNorthEast().getLng() - ownbounds.getSouthWest().getLng();

        double lat = ownbounds.getCenter().getLat();

        double zoomLat =  MathKt.log2((360 * heightInPixels) / latitude_range / (512) / Math.cos(Math.toRadians(lat)));

        double zoomLong = MathKt.log2((360 * widthInPixels) / longitude_range / (512));

        return Math.min(zoomLat, zoomLong);
    }

    static double positiveModulo(double numerator, double denominator)
    {
        // For a positive denominator the result lies in [0, denominator), unlike %. For example,
        // -10 and 360 give 350.
        return (numerator % denominator + denominator) % denominator;
    }

    static double halfSineSquared(double angle) {
        // The haversine of the angle, sin²(angle / 2).
        double s = Math.sin(angle * 0.5);
        return s * s;
    }

    static double inverseHaversine(double h) {
        // Inverts halfSineSquared for h in [0, 1] and returns an angle in radians.
        return 2 * Math.asin(Math.sqrt(h));
    }

    static double haversineTerm(double lat1, double lat2, double deltaLong) {
        // The haversine of the central angle between two points, from their latitudes and
        // longitude difference, all in radians.
        return halfSineSquared(lat1 - lat2) + halfSineSquared(deltaLong) *
                Math.cos(lat1) * Math.cos(lat2);
    }

    static boolean isInsideBounds(int x, int y, int w, int h, int pad) {
        // Both edges are inclusive after padding; w = 100 and pad = 10 accept x from 10 to 90.
        return x >= (0 + pad) && x <= (w - pad) && y >= (0 + pad) && y <= (h - pad);
    }
}
