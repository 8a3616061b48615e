/*
 * Three alignments for the fitted view, with NONE as a fourth choice.
 */
package com.quadarix.core;

/**
 * How the camera fits a route.
 */
public enum MPCameraViewFitMode
{
    FIRST_STEP_ALIGNED,
    START_TO_END_ALIGNED,
    NORTH_ALIGNED,
    NONE
}
