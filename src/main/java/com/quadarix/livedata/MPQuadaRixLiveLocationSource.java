/*
 * Attaches live updates to the locations of a QuadaRix location source. Both entry points end in
 * applyLiveUpdates, which posts the work to the main looper, matches each update to a location by
 * id, sets the update on it, and then calls updateLocations once with the locations that changed.
 */
package com.quadarix.livedata;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.quadarix.core.MPLocation;
import com.quadarix.core.MPQuadaRixLocationSource;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The QuadaRix location source whose locations carry their live updates.
 */
public class MPQuadaRixLiveLocationSource extends MPQuadaRixLocationSource
{
    public MPQuadaRixLiveLocationSource( WeakReference<Context> context, String venue )
    {
        super( context, venue );
    }

    void applyLiveUpdate( LiveUpdate update )
    {
        // Wraps the single update in a list so that one code path handles both cases.
        List<LiveUpdate> updates = new ArrayList<>( 1 );
        updates.add( update );
        applyLiveUpdates( updates );
    }

    /**
     * Sets each update on the location of this source that it is about, then tells the observers
     * which locations changed. Runs on the main thread, as the source's other changes do.
     */
    void applyLiveUpdates( List<LiveUpdate> updates )
    {
        new Handler( Looper.getMainLooper() ).post( () -> {
            // The index is built when the posted work runs, so it reflects the locations the
            // source holds at that moment, not when the updates arrived.
            Map<String, MPLocation> locationsById = new HashMap<>();
            for( MPLocation location : getLocations() ) {
                locationsById.put( location.getLocationId(), location );
            }

            List<MPLocation> updated = new ArrayList<>();
            for( LiveUpdate update : updates ) {
                MPLocation location = locationsById.get( update.getId() );
                // Updates for ids the source does not hold are dropped. A location updated twice
                // in one batch keeps the last update and is reported only once.
                if( location != null ) {
                    location.setLiveUpdate( update );
                    if( !updated.contains( location ) ) {
                        updated.add( location );
                    }
                }
            }

            if( !updated.isEmpty() ) {
                updateLocations( updated );
            }
        } );
    }
}
