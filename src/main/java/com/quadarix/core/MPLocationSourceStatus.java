/*
 * Four states a location source reports to its status listeners and observers.
 */
package com.quadarix.core;

/**
 * The status of a source of locations.
 */
public enum MPLocationSourceStatus
{
    NOT_INITIALIZED,
    INITIALISING,
    AVAILABLE,
    UNAVAILABLE
}
