/*
 * Lists the states a location source reports, from not initialized through initialising to
 * available or unavailable.
 */
package com.mapspeople.micommon;

/**
 * The status of a source of locations, as the location service sees it.
 */
public enum MILocationSourceStatus
{
    NOT_INITIALIZED,
    INITIALISING,
    AVAILABLE,
    UNAVAILABLE
}
