package com.quadarix.livedata;

/**
 * A Live Data topic: what a subscription receives updates of.
 *
 * @see LiveDataManager#subscribeTopic(MPLiveTopic)
 */
public interface MPLiveTopic
{
    /**
     * @return the topic as the broker knows it
     */
    String topicString();

    /**
     * @return the kind of live data, e.g. "occupancy"; null for any kind
     */
    String getDomainType();
}
