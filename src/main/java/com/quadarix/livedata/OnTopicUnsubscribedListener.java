/*
 * A single-method callback, so it can be given as a lambda.
 */
package com.quadarix.livedata;

/**
 * Told when a topic is unsubscribed and no more of its updates will come.
 */
public interface OnTopicUnsubscribedListener
{
    void onTopicUnsubscribed( MPLiveTopic topic );
}
