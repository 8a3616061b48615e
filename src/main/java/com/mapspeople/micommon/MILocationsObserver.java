/*
 * Callback through which a location source reports changed or added locations, and deletions known
 * only by the deleted locations' draw orders.
 */
package com.mapspeople.micommon;

import java.util.ArrayList;

/**
 * Told by a source when its locations change.
 */
public interface MILocationsObserver
{
    void onLocationsUpdated( ArrayList<MILocation> locations, MILocationSource source );

    /**
     * @param drawOrders the draw orders of the deleted locations
     */
    void onLocationsDeleted( ArrayList<Integer> drawOrders, MILocationSource source );
}
