/*
 * Sets up a ServiceDataLoader for a venue's floors, passing the language and the "floors" kind,
 * and wraps the parsed list in a FloorCollection.
 */
package com.quadarix.core;

import com.google.gson.reflect.TypeToken;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Loads the floors of a venue: {apiKey}/api/floors?lr={language}&venue={venueId}, a JSON array of
 * floors ({"id", "name", "floorIndex", "geometry"}).
 */
class FloorCollectionLoader extends ServiceDataLoader
{
    FloorCollectionLoader( WeakReference contextRef, String apiKey, String language, String venueId )
    {
        // The anonymous TypeToken keeps List<MPFloor> at run time, so Gson builds MPFloor elements
        // and the cast in the factory holds.
        super( contextRef, apiKey, language, "floors", venueId, new TypeToken<List<MPFloor>>() { }.getType(),
                parsed -> new FloorCollection( (List<MPFloor>) parsed ) );
    }
}
