/*
 * Pairs the point parsed from an update's geometry with its floor index. The point is null when
 * the geometry lacked two coordinates, but the floor index is still set.
 */
package com.quadarix.livedata;

import com.quadarix.core.MPPoint;

/**
 * Where a moving location, e.g. a tracked asset, now is.
 */
public class PositionProperty
{
    private final MPPoint point;
    private final int floorIndex;

    PositionProperty( MPPoint point, int floorIndex )
    {
        this.point = point;
        this.floorIndex = floorIndex;
    }

    public MPPoint getPoint()
    {
        return point;
    }

    public int getFloorIndex()
    {
        return floorIndex;
    }
}
