/*
 * One reported position: a point, a floor and a bearing (each paired with a has-check), and an
 * accuracy radius in meters.
 */
package com.quadarix.core;



/**
 * A position reported by a position provider.
 */
public interface MPPositionResultInterface
{
    MPPoint getPoint();

    boolean hasFloor();

    int getFloorIndex();

    boolean hasBearing();

    float getBearing();

    /**
     * @return how far the true position may lie from the point, in meters
     */
    float getAccuracy();
}
