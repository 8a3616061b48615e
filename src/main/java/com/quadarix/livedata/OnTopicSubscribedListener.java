/*
 * A single-method callback, so it can be given as a lambda.
 */
package com.quadarix.livedata;

/**
 * Told when a topic is subscribed and its updates can be expected.
 */
public interface OnTopicSubscribedListener
{
    void onTopicSubscribed( MPLiveTopic topic );
}
