/*
 * Pairs each named error with a code and a default message, which the MIError constructors taking
 * this enum copy into the error.
 */
package com.quadarix.core.errors;

/**
 * The named errors of the SDK, each with its numeric code.
 */
public enum MIErrorEnum
{
    UNKNOWN_ERROR( 0, "Unknown error" ),
    SDK_NOT_INITIALIZED( 20, "QuadaRix not initialized" ),
    NETWORK_ERROR( 100, "Network error" ),
    DATALOADER_LOCATIONS_NETWORK_ERROR( 1002, "Could not load the locations" ),
    DATALOADER_LOCATION_DATA_SOURCES_ERROR( 1004, "Could not set up the location data sources" );

    /**
     * Read by MIError(MIErrorEnum, String), which keeps the code but replaces the message.
     */
    public final int code;
    public final String message;

    MIErrorEnum( int code, String message )
    {
        this.code = code;
        this.message = message;
    }
}
