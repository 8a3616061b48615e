/*
 * Builds a topic from a data set id plus any of building, floor, location and domain type, by
 * chaining setters on a Builder and then calling build. The builder's values go straight to the
 * LiveTopic constructor, so a setter that is never called, or is given null or an empty string,
 * leaves that part a wildcard. The data set id is required by the builder's signature only; a null
 * one also renders as the wildcard.
 */
package com.quadarix.livedata;

/**
 * A topic that selects the live data of a data set by building, floor, location and domain type;
 * each part left out matches any value.
 */
public class LiveTopicCriteria extends LiveTopic
{
    private LiveTopicCriteria( Builder builder )
    {
        super( builder.dataSetId, builder.buildingId, builder.floorId, builder.locationId, builder.domainType );
    }

    public static Builder getBuilder( String dataSetId )
    {
        return new Builder( dataSetId );
    }

    public static class Builder
    {
        private final String dataSetId;
        private String buildingId;
        private String floorId;
        private String locationId;
        private String domainType;

        private Builder( String dataSetId )
        {
            this.dataSetId = dataSetId;
        }

        public Builder setBuildingId( String buildingId )
        {
            this.buildingId = buildingId;
            return this;
        }

        public Builder setFloorId( String floorId )
        {
            this.floorId = floorId;
            return this;
        }

        public Builder setLocationId( String locationId )
        {
            this.locationId = locationId;
            return this;
        }

        public Builder setDomainType( String domainType )
        {
            this.domainType = domainType;
            return this;
        }

        public LiveTopicCriteria build()
        {
            return new LiveTopicCriteria( this );
        }
    }
}
