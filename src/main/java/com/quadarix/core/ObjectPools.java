/*
 * A holder that cannot be instantiated; release hands the whole job to UrlClient.shutdownClient.
 */
package com.quadarix.core;

/**
 * The pooled resources of the SDK's network calls.
 */
final class ObjectPools
{
    private ObjectPools()
    {
    }

    /**
     * Cancels the calls in flight and closes the pooled connections; the next call opens new ones.
     */
    static void release()
    {
        UrlClient.shutdownClient();
    }
}
