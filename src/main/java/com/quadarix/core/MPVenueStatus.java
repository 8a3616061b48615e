/*
 * The three states a venue's data can have in the sync: loaded, unavailable, or no venue.
 */
package com.quadarix.core;

/**
 * The status of a venue's data in the sync.
 */
public enum MPVenueStatus
{
    LOADED,
    UNAVAILABLE,
    NO_VENUE
}
