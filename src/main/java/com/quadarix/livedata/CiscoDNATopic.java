/*
 * Identifies a live topic by its string, with equality and hashing on that string alone, so it
 * works as a set or map key; its domain type is always "position".
 */
package com.quadarix.livedata;

/**
 * A topic of device positions from Cisco DNA Spaces. It has no stored state to fetch: its
 * updates only arrive live.
 */
public class CiscoDNATopic implements MPLiveTopic
{
    private final String topic;

    public CiscoDNATopic( String topic )
    {
        this.topic = topic;
    }

    @Override
    public String topicString()
    {
        return topic;
    }

    @Override
    public String getDomainType()
    {
        return "position";
    }

    @Override
    public boolean equals( Object other )
    {
        // The topic must not be null, since both equals and hashCode dereference it.
        return other instanceof CiscoDNATopic && topic.equals( ( (CiscoDNATopic) other ).topic );
    }

    @Override
    public int hashCode()
    {
        return topic.hashCode();
    }
}
