/*
 * Settings are made only through the Builder, whose build passes its values to a new object on
 * each call. The lists go in as given, not copied, so a later change to a list passed in shows in
 * every settings object built with it.
 */
package com.quadarix.core;

import java.util.List;

/**
 * Which nearby locations may mark the end of a route leg, and how.
 *
 * @see MPDirectionsRenderer#useContentOfNearbyLocations(MPContextualInfoSettings)
 */
public class MPContextualInfoSettings
{
    private final List<String> types;
    private final List<String> categories;
    private final double maxDistance;
    private final MPContextualInfoScope contextualInfoScope;

    private MPContextualInfoSettings( Builder builder )
    {
        this.types = builder.types;
        this.categories = builder.categories;
        this.maxDistance = builder.maxDistance;
        this.contextualInfoScope = builder.contextualInfoScope;
    }

    public List<String> getTypes()
    {
        return types;
    }

    public List<String> getCategories()
    {
        return categories;
    }

    /**
     * @return the greatest distance in meters from the leg's end to a location that marks it
     */
    public double getMaxDistance()
    {
        return maxDistance;
    }

    public MPContextualInfoScope getContextualInfoScope()
    {
        return contextualInfoScope;
    }

    public static class Builder
    {
        /**
         * types and categories stay null when never set, so getTypes and getCategories can return
         * null.
         */
        private List<String> types;
        private List<String> categories;
        private double maxDistance = 5;
        private MPContextualInfoScope contextualInfoScope = MPContextualInfoScope.ICON_NAME;

        public Builder setTypes( List<String> types )
        {
            this.types = types;
            return this;
        }

        public Builder setCategories( List<String> categories )
        {
            this.categories = categories;
            return this;
        }

        /**
         * Takes any value, zero and negative included; nothing here checks the range.
         */
        public Builder setMaxDistance( double meters )
        {
            this.maxDistance = meters;
            return this;
        }

        public Builder setContextualInfoScope( MPContextualInfoScope scope )
        {
            this.contextualInfoScope = scope;
            return this;
        }

        public MPContextualInfoSettings build()
        {
            // Each call makes a new object, so one builder can produce several settings with
            // different values set in between.
            return new MPContextualInfoSettings( this );
        }
    }
}
