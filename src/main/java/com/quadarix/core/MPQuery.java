/*
 * Holds a search's text and optional point. It is built once through Builder and then only read
 * inside the package. The same two values feed both the log string and the query handed to the
 * native search, so a change to either field must be matched in getQueryUsedString and
 * toNativeQuery.
 */
package com.quadarix.core;

import com.mapspeople.micommon.MIQuery;

/**
 * What a location search looks for and how found locations are ranked: a text that one of the
 * location's texts (name first, then floor, building, venue, type, description, external id and
 * fields) or aliases holds, ignoring case; with a point to be near, the nearest come first.
 */
public class MPQuery
{
    private final String query;
    private final MPPoint near;

    private MPQuery( Builder builder )
    {
        // The values are copied from the builder here, so setter calls on the builder after build
        // do not change this query.
        query = builder.query;
        near = builder.near;
    }

    /**
     * The query's terms as the search log records them ("query:text,near:lat,lng"), or "" without
     * terms.
     */
    String getQueryUsedString()
    {
        String text = query != null && !query.isEmpty() ? "query:" + query : "";
        String point = near != null ? "near:" + near.getLat() + "," + near.getLng() : "";
        // The comma goes in only when both parts are present. For example, "cafe" near 55.1,12.3
        // gives "query:cafe,near:55.1,12.3", and the point alone gives "near:55.1,12.3".
        return text.isEmpty() || point.isEmpty() ? text + point : text + "," + point;
    }

    MIQuery toNativeQuery()
    {
        // A missing point is passed on as null, not as a default coordinate.
        return new MIQuery( query, near != null ? near.toMICoordinate() : null );
    }

    public static class Builder
    {
        private String query;
        private MPPoint near;

        public Builder setQuery( String query )
        {
            this.query = query;
            return this;
        }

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
