/*
 * A static front on UrlClient that holds no state of its own. Each method hands its call straight
 * through, so the gateway and the network options are whatever UrlClient keeps, shared by every
 * caller. getCurrent reports the gateway UrlClient holds, and reset hands it null.
 */
package com.quadarix.core;

/**
 * Resolves the gateway of an API key and keeps the network options of the SDK's requests.
 */
final class GatewayClient
{
    private GatewayClient()
    {
    }

    /**
     * Asks the service for the gateway of the API key; later requests use it.
     */
    static void fetchGateway( String apiKey, OnResultReadyListener listener )
    {
        UrlClient.resolveGateway( apiKey, listener );
    }

    /**
     * @return the gateway resolved last, or null
     */
    static Gateway getCurrent()
    {
        return UrlClient.getGateway();
    }

    /**
     * Forgets the gateway, so requests go to the hosts their urls name.
     */
    static void reset()
    {
        UrlClient.setGateway( null );
    }

    static void setNetworkOptions( MPNetworkOptions options )
    {
        UrlClient.setNetworkOptions( options );
    }

    static MPNetworkOptions getNetworkOptions()
    {
        return UrlClient.getNetworkOptions();
    }
}
