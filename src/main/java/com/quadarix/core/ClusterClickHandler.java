/*
 * Resolves a map click as a Runnable meant for a background thread, using a snapshot of the
 * rendered locations. It projects each visible marker on the current floor into screen pixels and
 * picks the one under the click, preferring the highest draw order. If a marker is hit, the hit
 * listener is called on this worker thread. Otherwise the map click listener receives, on the UI
 * thread, the locations on this floor whose geometry holds the click, smallest area first. When no
 * marker is hit and there is no map click listener, nothing is reported.
 */
package com.quadarix.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.ViewConfiguration;

import com.quadarix.core.models.MPLatLng;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Works out what a click on the map hit, off the main thread: the marker drawn under it on the
 * shown floor, if any, goes to the hit listener; otherwise the map click listener is told of the
 * locations whose area holds the point.
 */
final class ClusterClickHandler implements Runnable
{
    /**
     * Told of the location whose marker was clicked.
     */
    interface LocationHitListener
    {
        boolean onLocationHit( MPLocation location );
    }

    private final MapHelper.RenderedLocations rendered;
    private final MPIProjection projection;
    private final LocationHitListener hitListener;
    private final Context context;
    private final int floorIndex;
    private final List<MPLocation> locationsOnMap;
    private final MPOnMapClickListener mapClickListener;

    ClusterClickHandler( MapHelper.RenderedLocations rendered, MPIProjection projection, LocationHitListener hitListener,
                         Context context, int floorIndex, List<MPLocation> locationsOnMap, MPOnMapClickListener mapClickListener )
    {
        this.rendered = rendered;
        this.projection = projection;
        this.hitListener = hitListener;
        this.context = context;
        this.floorIndex = floorIndex;
        this.locationsOnMap = locationsOnMap;
        this.mapClickListener = mapClickListener;
    }

    @Override
    public void run()
    {
        // The click point comes from the rendered snapshot; with no click or no projection,
        // nothing is reported at all.
        MPLatLng click = rendered.clickPoint;
        if( click == null || projection == null ) {
            return;
        }
        MPLocation hit = findMarkerAt( projection.toScreenLocation( click ) );
        if( hit != null ) {
            // This call runs on the worker thread, not the UI thread, and its return value is
            // ignored.
            hitListener.onLocationHit( hit );
        } else if( mapClickListener != null ) {
            List<MPLocation> areas = new ArrayList<>();
            // A null list is treated as empty, so the listener is still told of the click, with no
            // locations.
            for( MPLocation location : locationsOnMap != null ? locationsOnMap : new ArrayList<MPLocation>() ) {
                if( location != null && location.getFloorIndex() == floorIndex
                        && location.getGeometry() != null && location.getGeometry().isInside( click ) ) {
                    areas.add( location );
                }
            }
            // Ascending area puts the innermost area first, for example a room before the building
            // that holds it.
            areas.sort( Comparator.comparingDouble( location -> location.getGeometry().getArea() ) );
            // The listener is posted to the UI thread because run() executes off it; the lambda
            // captures the finished list.
            TaskRunner.runOnUiThread( () -> mapClickListener.onMapClick( click, areas ) );
        }
    }

    /**
     * @return the marker on the shown floor whose icon, grown by the touch slop, holds the pixel;
     * the one drawn on top when several do
     */
    private MPLocation findMarkerAt( Point clickPx )
    {
        if( clickPx == null ) {
            return null;
        }
        // Without a context there is no slop, so only the icon's own pixels count.
        int slop = context != null ? ViewConfiguration.get( context ).getScaledTouchSlop() : 0;
        MPLocation hit = null;
        for( MPLocation location : rendered.locations ) {
            // Hidden markers and markers on other floors cannot be hit.
            if( location == null || location.hidden || location.getFloorIndex() != floorIndex ) {
                continue;
            }
            Bitmap icon = location.getMarkerBitmap();
            Point p = projection.toScreenLocation( location.getPoint().getLatLng() );
            if( icon == null || p == null ) {
                continue;
            }
            // The icon is taken as centred on its point. Example: a 40x40 icon at (100, 200) with
            // a slop of 8 is hit from x 72 to 128 and y 172 to 228.
            Rect bounds = new Rect( p.x - icon.getWidth() / 2 - slop, p.y - icon.getHeight() / 2 - slop,
                    p.x + icon.getWidth() / 2 + slop, p.y + icon.getHeight() / 2 + slop );
            // A strictly higher draw order replaces the current hit, so among equal orders the
            // first in the list wins.
            if( bounds.contains( clickPx.x, clickPx.y ) && ( hit == null || location.getDrawOrder() > hit.getDrawOrder() ) ) {
                hit = location;
            }
        }
        return hit;
    }
}
