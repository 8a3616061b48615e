/*
 * Has only one mode, AUTOMATIC.
 */
package com.quadarix.core;

/**
 * Whether the SDK selects floors by itself or the app does.
 */
public enum MPSelectionMode
{
    AUTOMATIC
}
