/*
 * Maps derived geometries by id for lookup. Lists are loaded in order, so a later entry with a
 * duplicate id replaces an earlier one; combine skips null indexes, then the merging constructor
 * copies each remaining index's map the same way.
 */
package com.quadarix.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

final class GeometryIndex
{
    private final String tag;
    private final HashMap geometries;

    GeometryIndex( List geometries, String tag )
    {
        this.tag = tag;
        this.geometries = new HashMap();
        // A null list leaves the index empty.
        if ( geometries != null )
        {
            for ( Object thing : geometries )
            {
                MPDerivedGeometry g = (MPDerivedGeometry) thing;
                this.geometries.put(g.id, g);
            }
        }
    }

    boolean hasGeometry(String id)
    {
        return geometries.containsKey( id );
    }

    MPDerivedGeometry getGeometry(String id)
    {
        Object thing = geometries.get(id);

        // Yields null when no geometry has this id.
        return (MPDerivedGeometry) thing;
    }

    static GeometryIndex combine(List indexes, String tag)
    {
        List list = new ArrayList();

        for (Object obj : indexes)
        {
            GeometryIndex index = (GeometryIndex) obj;
            // Nulls must be dropped here because the merging constructor reads each element's map
            // directly.
            if (index != null)
            {
                list.add(index);
            }
        }

        return new GeometryIndex( list, tag, 0 );
    }

    /**
     * Merges the geometries of the given indexes; the int parameter only tells this constructor apart.
     */
    GeometryIndex( List indexes, String tag, int mergeMarker )
    {
        this.tag = tag;
        this.geometries = new HashMap();
        for ( Object obj : indexes )
        {
            GeometryIndex index = (GeometryIndex) obj;
            this.geometries.putAll( index.geometries );
        }
    }
}
