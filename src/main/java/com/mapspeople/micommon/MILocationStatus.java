/*
 * Lists the status flags that the filter checks: active, forced inactive and searchable.
 */
package com.mapspeople.micommon;

/**
 * Status flags of a location or a group in the location service.
 */
public enum MILocationStatus
{
    ACTIVE,
    FORCEINACTIVE,
    SEARCHABLE
}
