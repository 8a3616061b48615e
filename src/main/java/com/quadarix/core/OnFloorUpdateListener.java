/*
 * One callback, given the MPBuilding and the floor's int index together.
 */
package com.quadarix.core;



/**
 * Told when the shown building or floor changes.
 */
public interface OnFloorUpdateListener
{
    void onFloorUpdate( MPBuilding building, int floorIndex );
}
