/*
 * Each LogEvent carries one of these next to its Event.
 */
package com.quadarix.log.enums;

/**
 * The part of the SDK that an event comes from.
 */
public enum LogDomain
{
    AppLifeTime,
    Configuration,
    LiveData,
    Map,
    Search,
    VenueSync
}
