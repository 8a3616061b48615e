/*
 * Lists the selection states that rank colliding markers; how each ranks is decided elsewhere.
 */
package com.quadarix.core;

/**
 * A location's selection state, which decides its place when markers collide.
 */
public enum CollisionType
{
    NONE,
    HIGHLIGHT,
    SELECTION,
    SELECTED_AND_HIGHLIGHTED
}
