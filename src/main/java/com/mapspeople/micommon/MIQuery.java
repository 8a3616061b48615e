package com.mapspeople.micommon;

/**
 * What a location query ranks by: with a point to be near, the nearest location comes first.
 */
public final class MIQuery
{
    final MICoordinate near;

    public MIQuery( MICoordinate near )
    {
        this.near = near;
    }
}
