/*
 * Stores a location's center and bounding box; the ring constructor fits the box around all the
 * polygon's points through MICoordinateBounds.of.
 */
package com.mapspeople.micommon;

import java.util.List;

/**
 * The geometry of a location: its center and its bounds, which for a polygon are taken from its
 * rings.
 */
public final class MIGeometry
{
    final MICoordinate center;
    final MICoordinateBounds bounds;

    public MIGeometry( MICoordinate center, MICoordinateBounds bounds )
    {
        this.center = center;
        this.bounds = bounds;
    }

    /**
     * @param rings the rings of a polygon or of all polygons of a multipolygon
     */
    public MIGeometry( MICoordinate center, List<List<MICoordinate>> rings )
    {
        this.center = center;
        MICoordinateBounds b = MICoordinateBounds.of( rings );
        // With no points at all, the box collapses to the center, so extent filters can still test
        // the location.
        this.bounds = b != null ? b : new MICoordinateBounds( center, center );
    }
}
