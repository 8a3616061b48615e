/*
 * Collects every outcome of a subscription client in one interface, so a single object receives
 * state changes, topic results, updates and errors, with each topic callback naming its topic.
 */
package com.quadarix.livedata;

import com.quadarix.core.errors.MIError;

/**
 * Told what a {@link SubscriptionClient} does: its state, its subscriptions, the updates it
 * receives and its errors (6000: the connection was lost).
 */
interface SubscriptionClientListener
{
    void onError( MIError error );

    void onLiveUpdateReceived( MPLiveTopic topic, LiveUpdate latestUpdate );

    void onSubscriptionClientStateChanged( SubscriptionClientState state );

    void onTopicSubscribeError( MIError error, MPLiveTopic topic );

    void onTopicSubscribed( MPLiveTopic topic );

    void onTopicUnsubscribeError( MIError error, MPLiveTopic topic );

    void onTopicUnsubscribed( MPLiveTopic topic );
}
