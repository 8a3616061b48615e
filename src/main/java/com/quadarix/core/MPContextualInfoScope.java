/*
 * MPContextualInfoSettings.Builder uses ICON_NAME when no scope is set.
 */
package com.quadarix.core;

/**
 * What a route's end marker shows of the nearest location: its icon, its name, or both.
 */
public enum MPContextualInfoScope
{
    ICON,
    NAME,
    ICON_NAME
}
