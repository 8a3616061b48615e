/*
 * A connect goes through CONNECTING and then CONNECTED, or DISCONNECTED if it fails.
 */
package com.quadarix.livedata;

/**
 * The state of the connection of a {@link SubscriptionClient} to its broker.
 */
enum SubscriptionClientState
{
    CONNECTING,
    CONNECTED,
    DISCONNECTING,
    DISCONNECTED
}
