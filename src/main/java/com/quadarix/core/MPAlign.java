/*
 * Nine positions: the center, the middle of each side, and the four corners.
 */
package com.quadarix.core;

/**
 * Where an icon layer sits relative to the center layer.
 */
public enum MPAlign
{
    CENTER,
    CENTER_TOP,
    CENTER_BOTTOM,
    CENTER_LEFT,
    CENTER_RIGHT,
    LEFT_TOP,
    LEFT_BOTTOM,
    RIGHT_TOP,
    RIGHT_BOTTOM
}
