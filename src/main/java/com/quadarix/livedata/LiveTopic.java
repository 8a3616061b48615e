/*
 * Renders five optional parts into the broker's slash-separated topic string and uses that string
 * as the topic's identity. A null or empty part renders as the wildcard, so two topics that differ
 * only in null versus empty parts are equal and hash alike.
 */
package com.quadarix.livedata;

import java.util.Objects;

/**
 * A topic of the Live Data broker: "{dataSetId}/{buildingId}/{floorId}/{locationId}/{domainType}",
 * where a part that is not set matches any value ("+").
 */
public class LiveTopic implements MPLiveTopic
{
    private static final String ANY = "+";

    private final String dataSetId;
    private final String buildingId;
    private final String floorId;
    private final String locationId;
    private final String domainType;

    LiveTopic( String dataSetId, String buildingId, String floorId, String locationId, String domainType )
    {
        this.dataSetId = dataSetId;
        this.buildingId = buildingId;
        this.floorId = floorId;
        this.locationId = locationId;
        this.domainType = domainType;
    }

    @Override
    public String topicString()
    {
        // For example, dataSetId "d1" with only domainType "occupancy" set renders as
        // "d1/+/+/+/occupancy".
        return part( dataSetId ) + "/" + part( buildingId ) + "/" + part( floorId ) + "/" + part( locationId ) + "/" + part( domainType );
    }

    @Override
    public String getDomainType()
    {
        return domainType;
    }

    private static String part( String value )
    {
        return value == null || value.isEmpty() ? ANY : value;
    }

    @Override
    public boolean equals( Object other )
    {
        // The classes must match exactly, so a LiveTopicCriteria never equals a LiveTopic with the
        // same string.
        return other != null && other.getClass() == getClass() && topicString().equals( ( (LiveTopic) other ).topicString() );
    }

    @Override
    public int hashCode()
    {
        return Objects.hash( getClass(), topicString() );
    }

    @Override
    public String toString()
    {
        return topicString();
    }
}
