/*
 * Sets up a ServiceDataLoader for one geometry kind of a venue, passing no language, and wraps the
 * parsed list in a GeometryIndex tagged with that same kind.
 */
package com.quadarix.core;

import com.google.gson.reflect.TypeToken;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Loads one kind of derived geometry ("floorplan", "wall" or "extrusion") of a venue into a
 * {@link GeometryIndex}: {apiKey}/api/{kind}?venue={venueId}, a JSON array of
 * {@link MPDerivedGeometry}.
 */
class GeometryLoader extends ServiceDataLoader
{
    GeometryLoader( WeakReference contextRef, String kind, String apiKey, String venueId )
    {
        super( contextRef, apiKey, null, kind, venueId, new TypeToken<List<MPDerivedGeometry>>() { }.getType(),
                parsed -> new GeometryIndex( (List) parsed, kind ) );
    }
}
