/*
 * A single callback, given the selected MPLocation or null.
 */
package com.quadarix.core;



/**
 * Told when a location is selected on the map; null when the selection is cleared.
 */
public interface OnLocationSelectedListener
{
    void onLocationSelected( MPLocation location );
}
