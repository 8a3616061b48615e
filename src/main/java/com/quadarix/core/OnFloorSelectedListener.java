/*
 * A single callback, given the chosen floor as an int index.
 */
package com.quadarix.core;



/**
 * Told when a floor is selected.
 */
public interface OnFloorSelectedListener
{
    void onFloorSelected( int floorIndex );
}
