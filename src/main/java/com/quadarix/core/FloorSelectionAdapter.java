/*
 * The public callback that a floor selector's choice reaches, with the MPFloor that was picked.
 */
package com.quadarix.core;

/**
 * Told when a floor is chosen in a floor selector.
 */
public interface FloorSelectionAdapter
{
    void onFloorSelected( MPFloor floor );
}
