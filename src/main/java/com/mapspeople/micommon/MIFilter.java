/*
 * Decides whether one location passes a search: status first, then type, category, floor and
 * extent, each skipped when its part is null. The location service calls matches for each location
 * and then uses skip and take to page through the ranked matches.
 */
package com.mapspeople.micommon;

import java.util.Set;

/**
 * What a location must match to be found. A null part matches everything.
 */
public final class MIFilter
{
    /**
     * An empty set is not the same as null: it matches no location.
     */
    final Set<Integer> types;
    final Set<Integer> categories;
    final Integer floor;
    final MICoordinateBounds extent;
    final boolean ignoreSearchableStatus;
    final int skip;
    final int take;

    /**
     * @param types      indices of location types, any of which the location's type must be
     * @param categories group indices of categories, one of which the location must be in
     * @param floor      the floor index the location must be on; Integer.MAX_VALUE matches any
     * @param extent     the box that the location's bounds must meet
     * @param skip       how many of the ranked matches to leave out first
     * @param take       how many matches to give at most; 0 gives them all
     */
    public MIFilter( Set<Integer> types, Set<Integer> categories, Integer floor, MICoordinateBounds extent,
                     boolean ignoreSearchableStatus, int skip, int take )
    {
        this.types = types;
        this.categories = categories;
        this.floor = floor;
        this.extent = extent;
        this.ignoreSearchableStatus = ignoreSearchableStatus;
        this.skip = skip;
        this.take = take;
    }

    public MIFilter( Set<Integer> types, Set<Integer> categories, Integer floor, MICoordinateBounds extent,
                     boolean ignoreSearchableStatus )
    {
        this( types, categories, floor, extent, ignoreSearchableStatus, 0, 0 );
    }

    boolean matches( MILocation location )
    {
        // A location must be ACTIVE and not FORCEINACTIVE; FORCEINACTIVE wins when both are set.
        if( !location.status.contains( MILocationStatus.ACTIVE ) || location.status.contains( MILocationStatus.FORCEINACTIVE ) ) {
            return false;
        }
        // Unless the filter ignores the searchable status, only SEARCHABLE locations pass.
        if( !ignoreSearchableStatus && !location.status.contains( MILocationStatus.SEARCHABLE ) ) {
            return false;
        }
        if( types != null && !types.contains( location.typeIndex ) ) {
            return false;
        }
        // A location with no categories fails any category filter; otherwise, sharing one index is
        // enough.
        if( categories != null && ( location.categories == null || java.util.Collections.disjoint( categories, location.categories ) ) ) {
            return false;
        }
        // Floors compare as floats, so filter floor 2 matches a location on 2.0 but not one on
        // 2.5.
        if( floor != null && floor != Integer.MAX_VALUE && location.floor != (float) floor ) {
            return false;
        }
        // With an extent set, a location without geometry never passes.
        return extent == null || ( location.geometry != null && location.geometry.bounds.intersects( extent ) );
    }
}
