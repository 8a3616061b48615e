/*
 * Defines what a map control offers for selection: choosing a location directly or by the id of a
 * clicked feature, clearing the choice, reaching its floor selector and reporting a failed start.
 */
package com.quadarix.core;

import com.quadarix.core.errors.MIError;

/**
 * Selects locations and floors on a map control.
 */
interface SelectionController
{
    void selectLocation( MPLocation location, MPSelectionBehavior behavior );

    /**
     * Selects the location of a clicked map feature.
     */
    void selectFeature( String locationId, MPSelectionBehavior behavior );

    void deselectLocation();

    FloorSelectorManager getFloorSelectorManager();

    /**
     * @return why the map control could not start, or null
     */
    MIError getInitError();
}
