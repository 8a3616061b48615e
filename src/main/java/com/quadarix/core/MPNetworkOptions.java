/*
 * Holds two timeouts in milliseconds that stay fixed once built; the constructor stores them as
 * given, with no check on their values.
 */
package com.quadarix.core;

/**
 * Timeouts of the SDK's network calls, in milliseconds.
 */
public class MPNetworkOptions
{
    private final long connectionTimeout;
    private final long readTimeout;

    public MPNetworkOptions( long connectionTimeout, long readTimeout )
    {
        this.connectionTimeout = connectionTimeout;
        this.readTimeout = readTimeout;
    }

    public long getConnectionTimeout()
    {
        return connectionTimeout;
    }

    public long getReadTimeout()
    {
        return readTimeout;
    }
}
