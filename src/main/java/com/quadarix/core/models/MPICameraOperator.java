/*
 * Gives a map provider's camera a common set of calls: reads of the projection, position and view
 * size, plus moveCamera and animateCamera overloads that differ in how the target is given. A
 * target can be a full MPCameraPosition, a point with or without a zoom, or MPLatLngBounds with
 * padding.
 */
package com.quadarix.core.models;

import com.quadarix.core.MPIProjection;

/**
 * Moves and reads the map's camera. Durations are in milliseconds, padding in pixels.
 */
public interface MPICameraOperator
{
    /**
     * @return the projection between the map and the screen as the camera is now
     */
    MPIProjection getProjection();

    MPCameraPosition getCameraPosition();

    /**
     * @return the map view's width in dp
     */
    Integer getMapViewWidth();

    /**
     * @return the map view's height in dp
     */
    Integer getMapViewHeight();

    void moveCamera( MPCameraPosition cameraPosition );

    void moveCamera( MPLatLng latLng, float zoom );

    void moveCamera( MPLatLng latLng );

    void moveCamera( MPLatLngBounds bounds, int padding );

    void moveCamera( MPLatLngBounds bounds, int width, int height, int padding );

    void animateCamera( MPLatLng latLng );

    void animateCamera( MPLatLng latLng, float zoom );

    /**
     * The listener overloads take an MPCameraEventListener, which receives MPCameraEvent values
     * one at a time.
     */
    void animateCamera( MPLatLng latLng, MPCameraEventListener cameraEventListener );

    /**
     * Duration is in milliseconds; the overloads without it leave the duration to the
     * implementation.
     */
    void animateCamera( MPLatLng latLng, int duration, MPCameraEventListener cameraEventListener );

    void animateCamera( MPCameraPosition cameraPosition );

    void animateCamera( MPCameraPosition cameraPosition, MPCameraEventListener cameraEventListener );

    void animateCamera( MPCameraPosition cameraPosition, int duration, MPCameraEventListener cameraEventListener );

    void animateCamera( MPLatLngBounds bounds, int padding );

    void animateCamera( MPLatLngBounds bounds, int padding, MPCameraEventListener cameraEventListener );

    /**
     * Here the duration comes before the padding, and both are ints, so swapping them still
     * compiles.
     */
    void animateCamera( MPLatLngBounds bounds, int duration, int padding, MPCameraEventListener cameraEventListener );
}
