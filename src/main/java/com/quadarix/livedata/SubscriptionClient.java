/*
 * Separates the broker connection from its users: they call connect, disconnect and the topic
 * methods, and they learn the outcomes through the listener. Subscriptions are kept across
 * connections, so each topic needs subscribing only once.
 */
package com.quadarix.livedata;

/**
 * A connection to a Live Data publisher that subscribes topics and hands their updates to its
 * {@link SubscriptionClientListener}.
 */
interface SubscriptionClient
{
    void setSubscriptionListener( SubscriptionClientListener listener );

    /**
     * @return true once a connection has been set up, even if it is closed now
     */
    boolean hasClient();

    boolean isConnected();

    /**
     * Blocks until connected; throws when the connection fails. The topics that are subscribed
     * are subscribed again on the new connection.
     *
     * @param cleanSession true to start a new session rather than resume the last one
     */
    void connect( boolean cleanSession ) throws Exception;

    void disconnect() throws Exception;

    /**
     * The subscription takes effect at once when connected, else on the next connect.
     */
    void subscribeTopic( MPLiveTopic topic ) throws Exception;

    void unsubscribeTopic( MPLiveTopic topic ) throws Exception;
}
