package com.quadarix.core;

import com.mapspeople.micommon.MIQuery;

/**
 * How found locations are ranked: with a point to be near, the nearest come first.
 */
public class MPQuery
{
    private final MPPoint near;

    private MPQuery( Builder builder )
    {
        near = builder.near;
    }

    /**
     * The query's terms as the search log records them ("near:lat,lng"), or "" without terms.
     */
    String getQueryUsedString()
    {
        return near != null ? "near:" + near.getLat() + "," + near.getLng() : "";
    }

    MIQuery toNativeQuery()
    {
        return new MIQuery( near != null ? near.toMICoordinate() : null );
    }

    public static class Builder
    {
        private MPPoint near;

        public Builder setNear( MPPoint near )
        {
            this.near = near;
            return this;
        }

        public MPQuery build()
        {
            return new MPQuery( this );
        }
    }
}
