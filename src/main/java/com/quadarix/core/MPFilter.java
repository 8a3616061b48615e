/*
 * An immutable filter made only through its Builder, which hands every setting to final fields. It
 * is used in two forms: getFiltersUsedString writes the settings as text, and toNativeFilter turns
 * type and category names into index sets and the map extent into coordinate bounds for MIFilter.
 */
package com.quadarix.core;

import com.mapspeople.micommon.MICoordinate;
import com.mapspeople.micommon.MICoordinateBounds;
import com.mapspeople.micommon.MIFilter;
import com.quadarix.core.models.MPLatLngBounds;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * What a found location must match: its types, its categories, its floor and a map area.
 * Unset parts match every location; searchable status is required unless it is ignored. Skip and
 * take page through the ranked matches.
 */
public class MPFilter
{
    private final List<String> types;
    private final List<String> categories;
    private final Integer floorIndex;
    private final MPMapExtend mapExtend;
    private final boolean ignoreLocationSearchableStatus;
    private final int skip;
    private final int take;

    /**
     * The lists are kept as the same objects the builder was given.
     */
    private MPFilter( Builder builder )
    {
        skip = builder.skip;
        take = builder.take;
        types = builder.types;
        categories = builder.categories;
        floorIndex = builder.floorIndex;
        mapExtend = builder.mapExtend;
        ignoreLocationSearchableStatus = builder.ignoreLocationSearchableStatus;
    }

    /**
     * The filter's terms as the search log records them, comma separated, e.g.
     * "types:Office,floor:1", or "" without terms.
     */
    String getFiltersUsedString()
    {
        // Terms appear in a fixed order, each only when set: types, categories, floor, extent,
        // skip, take; e.g. types [Office, Desk], floor 1 and take 10 give
        // "types:Office|Desk,floor:1,take:10".
        List<String> terms = new ArrayList<>();
        if( types != null ) {
            terms.add( "types:" + String.join( "|", types ) );
        }
        if( categories != null ) {
            terms.add( "categories:" + String.join( "|", categories ) );
        }
        if( floorIndex != null ) {
            terms.add( "floor:" + floorIndex );
        }
        // Only the word mapExtend is written, not the area's coordinates.
        if( mapExtend != null ) {
            terms.add( "mapExtend" );
        }
        // Zero is the unset value for skip and take, so neither is written then; negative values
        // are left out as well.
        if( skip > 0 ) {
            terms.add( "skip:" + skip );
        }
        if( take > 0 ) {
            terms.add( "take:" + take );
        }
        return String.join( ",", terms );
    }

    /**
     * Translates type names and category keys into the indices the location service knows; a
     * name it does not know matches no location.
     */
    MIFilter toNativeFilter()
    {
        // Indices are looked up in the loaded location data at call time, so they match whatever
        // data is loaded when the filter is converted.
        LocationDataManager data = QuadaRix.getInternal().getLocationService().getLocationDataManager();
        // Unset types stay null, which differs from the empty set that a list of only unknown
        // names yields; e.g. [Office, Nope] with only Office known gives one index.
        Set<Integer> typeIndices = null;
        if( types != null ) {
            typeIndices = new HashSet<>();
            for( String type : types ) {
                int index = data.indexOfPoiType( type );
                if( index != -1 ) {
                    typeIndices.add( index );
                }
            }
        }
        Set<Integer> categoryIndices = null;
        if( categories != null ) {
            categoryIndices = new HashSet<>();
            for( String category : categories ) {
                // Categories are looked up by indexOfName and types by indexOfPoiType; -1 means
                // the name is not in the data.
                int index = data.indexOfName( category );
                if( index != -1 ) {
                    categoryIndices.add( index );
                }
            }
        }
        MICoordinateBounds extent = null;
        // The extent becomes bounds from its south-west corner to its north-east corner, each
        // corner copied as latitude and longitude.
        if( mapExtend != null ) {
            MPLatLngBounds bounds = mapExtend.toLatLngBounds();
            extent = new MICoordinateBounds( new MICoordinate( bounds.getSouthWest().getLat(), bounds.getSouthWest().getLng() ),
                    new MICoordinate( bounds.getNorthEast().getLat(), bounds.getNorthEast().getLng() ) );
        }
        return new MIFilter( typeIndices, categoryIndices, floorIndex, extent, ignoreLocationSearchableStatus, skip, take );
    }

    public static class Builder
    {
        private List<String> types;
        private List<String> categories;
        private Integer floorIndex;
        private MPMapExtend mapExtend;
        private boolean ignoreLocationSearchableStatus;
        /**
         * skip and take default to 0, which toNativeFilter passes on and the text form leaves out.
         */
        private int skip;
        private int take;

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
         * Taking an int means that a floor, once set, cannot be cleared on this builder; without
         * this call, floorIndex stays null.
         */
        public Builder setFloorIndex( int floorIndex )
        {
            this.floorIndex = floorIndex;
            return this;
        }

        public Builder setMapExtend( MPMapExtend mapExtend )
        {
            this.mapExtend = mapExtend;
            return this;
        }

        public Builder setIgnoreLocationSearchableStatus( boolean ignore )
        {
            this.ignoreLocationSearchableStatus = ignore;
            return this;
        }

        /**
         * Leaves out the first ranked matches.
         */
        public Builder setSkip( int skip )
        {
            this.skip = skip;
            return this;
        }

        /**
         * Gives at most this many matches; 0 gives them all.
         */
        public Builder setTake( int take )
        {
            this.take = take;
            return this;
        }

        /**
         * Each build makes a new filter from the builder's current values, so one builder can make
         * several filters.
         */
        public MPFilter build()
        {
            return new MPFilter( this );
        }
    }
}
