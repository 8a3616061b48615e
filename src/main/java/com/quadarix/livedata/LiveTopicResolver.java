/*
 * Maps a received update onto the topic it came from, using the update's id as the location part
 * of that topic.
 */
package com.quadarix.livedata;

/**
 * Finds the topic that a live update was published on.
 */
final class LiveTopicResolver
{
    private LiveTopicResolver()
    {
    }

    static LiveTopic resolveTopic( LiveUpdate update )
    {
        return new LiveTopic( update.getDataSetId(), update.getBuildingId(), update.getFloorId(), update.getId(), update.getDomainType() );
    }
}
