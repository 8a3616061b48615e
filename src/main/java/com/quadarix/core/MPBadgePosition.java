package com.quadarix.core;

/**
 * The corner of a location's icon that its badge sits in.
 */
public enum MPBadgePosition
{
    topLeft,
    topRight,
    bottomLeft,
    bottomRight
}
