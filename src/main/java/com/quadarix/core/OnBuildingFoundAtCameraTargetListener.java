/*
 * A single callback, given the MPBuilding now at the camera's target.
 */
package com.quadarix.core;



/**
 * Told when the building at the camera's target changes; null when there is none.
 */
public interface OnBuildingFoundAtCameraTargetListener
{
    void onBuildingFoundAtCameraTargetListener( MPBuilding building );
}
