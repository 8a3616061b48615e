/*
 * Values passed one at a time to MPCameraEventListener.onCameraEvent as the camera starts, moves,
 * stops or is cancelled.
 */
package com.quadarix.core.models;

/**
 * What the map's camera is doing.
 */
public enum MPCameraEvent
{
    MOVE_STARTED_GESTURE,
    MOVE_STARTED_API_ANIMATION,
    MOVE_STARTED_DEVELOPER_ANIMATION,
    ON_MOVE,
    MOVE_CANCELLED,
    IDLE,
    FINISHED
}
