/*
 * The topic is passed back so that one listener can serve many subscriptions.
 */
package com.quadarix.livedata;

import com.quadarix.core.errors.MIError;

/**
 * Told when a topic could not be unsubscribed.
 */
public interface OnTopicUnsubscribeErrorListener
{
    void onTopicUnsubscribeError( MIError error, MPLiveTopic topic );
}
