/*
 * Holds the map's current selection and interaction state (venue, building, selected location,
 * floor index, tracking and flags) and forwards changes to MapControl. While the floor index still
 * holds the sentinel Integer.MAX_VALUE, setVenue and setBuilding pick a default floor; they call
 * their found listeners only when the id changes. notifyPosition pushes position results to the
 * position indicator on a background task. LocationCluster items are kept by id, and a separate
 * cached item list is guarded by its own lock and handed out as a copy.
 */
package com.quadarix.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** @exclude  */
class MapState
{
    private MPPositionResultInterface positionResult;
    /**
     * LocationCluster objects keyed by their id.
     */
    private final HashMap itemsById = new HashMap();
    private final MapControl mapControl;
    private MPVenue venue;
    private MPBuilding building;
    private MPLocation location;

    private int previousFloorIndex;
    /**
     * Integer.MAX_VALUE means no floor has been set; setVenue and setBuilding auto-select a floor
     * only while it holds.
     */
    private int floorIndex = Integer.MAX_VALUE;

    private FloorManager venueTracker;

    private boolean ignoreCameraChanges;
    private List buffer = new ArrayList(6);
    private boolean dragging;
    private boolean interacting;
    private final MapHelper mapAccess;
    private boolean restrictedToVenue;

    /**
     * Guarded by synchronizing on the list itself; the field is final, so the lock object never
     * changes.
     */
    private final List cachedItems;
    private boolean trackingEnabled;
    private boolean ready;


    //---------------------------------------------------------------------------------------------
    // CONSTRUCTORS
    //---------------------------------------------------------------------------------------------

    MapState(MapControl mapControl )
    {
        this.mapControl = mapControl;
        cachedItems = new ArrayList();
        // Both indexes start at the sentinel, so the first setFloorIndex records MAX_VALUE as the
        // previous floor.
        previousFloorIndex = Integer.MAX_VALUE;
        floorIndex = Integer.MAX_VALUE;
        // The helper wraps the same MapControl; hidden features and the map checked in
        // notifyPosition come through it.
        this.mapAccess = new MapHelper( mapControl );
    }


    //---------------------------------------------------------------------------------------------
    // clearById
    //---------------------------------------------------------------------------------------------

    void clearById()
    {
        itemsById.clear();
    }


    //---------------------------------------------------------------------------------------------
    // getBuilding
    //---------------------------------------------------------------------------------------------

    MPBuilding getBuilding()
    {
        return building;
    }


    //---------------------------------------------------------------------------------------------
    // getFloorIndex
    //---------------------------------------------------------------------------------------------

    int getFloorIndex()
    {
        return floorIndex;
    }


    //---------------------------------------------------------------------------------------------
    // getVenue
    //---------------------------------------------------------------------------------------------

    MPVenue getVenue()
    {
        return venue;
    }


    //---------------------------------------------------------------------------------------------
    // getCachedItems
    //---------------------------------------------------------------------------------------------

    List getCachedItems()
    {
        synchronized( cachedItems )
        {
            // Returns a copy made under the lock, so callers can iterate while setCachedItems
            // replaces the contents.
            return new ArrayList( cachedItems );
        }
    }

    boolean isRestrictedToVenue() {return restrictedToVenue;}


    //---------------------------------------------------------------------------------------------
    // getHiddenFeatures
    //---------------------------------------------------------------------------------------------

    List getHiddenFeatures()
    {
        // Delegates to the map held by mapAccess; no copy of the list is kept here.
        return mapAccess.getMap().getHiddenFeatures();
    }


    //---------------------------------------------------------------------------------------------
    // isDragging
    //---------------------------------------------------------------------------------------------

    boolean isDragging()
    {
        return dragging;
    }


    //---------------------------------------------------------------------------------------------
    // isReady
    //---------------------------------------------------------------------------------------------

    boolean isReady()
    {
        return ready;
    }


    //---------------------------------------------------------------------------------------------
    // getMapAccess
    //---------------------------------------------------------------------------------------------

    MapHelper getMapAccess()
    {
        return mapAccess;
    }


    //---------------------------------------------------------------------------------------------
    // getPreviousFloorIndex
    //---------------------------------------------------------------------------------------------

    int getPreviousFloorIndex()
    {
        return previousFloorIndex;
    }


    //---------------------------------------------------------------------------------------------
    // getLocation
    //---------------------------------------------------------------------------------------------

    MPLocation getLocation()
    {
        return this.location;
    }


    //---------------------------------------------------------------------------------------------
    // isTrackingEnabled
    //---------------------------------------------------------------------------------------------

    boolean isTrackingEnabled()
    {
        return trackingEnabled;
    }


    //---------------------------------------------------------------------------------------------
    // getVenueTracker
    //---------------------------------------------------------------------------------------------

    FloorManager getVenueTracker()
    {
        return this.venueTracker;
    }


    //---------------------------------------------------------------------------------------------
    // addItem
    //---------------------------------------------------------------------------------------------

    void addItem( LocationCluster item )
    {
        // A second item with the same id replaces the first.
        itemsById.put( item.getId(), item );
    }


    //---------------------------------------------------------------------------------------------
    // setPositionResult
    //---------------------------------------------------------------------------------------------

    void setPositionResult( MPPositionResultInterface positionResult )
    {
        // The result is stored even when notifyPosition skips the update because the renderer or
        // map is missing.
        this.positionResult = positionResult;
        notifyPosition( positionResult );
    }


    //---------------------------------------------------------------------------------------------
    // setTrackingEnabled
    //---------------------------------------------------------------------------------------------

    void setTrackingEnabled( boolean enabled )
    {
        this.trackingEnabled = enabled;

        // The flag is written before the refresh, so a refresh that reads it sees the new value.
        if( mapControl.getPositionIndicator() != null )
        {
            mapControl.getPositionIndicator().refreshPosition();
        }
    }


    //---------------------------------------------------------------------------------------------
    // getItem
    //---------------------------------------------------------------------------------------------

    LocationCluster getItem( String id )
    {
        // Returns null for an unknown id.
        return ( LocationCluster) itemsById.get( id );
    }


    //---------------------------------------------------------------------------------------------
    // setVenueTracker
    //---------------------------------------------------------------------------------------------

    void setVenueTracker( FloorManager tracker )
    {
        this.venueTracker = tracker;
    }


    //---------------------------------------------------------------------------------------------
    // setInteracting
    //---------------------------------------------------------------------------------------------

    void setInteracting( boolean interacting )
    {
        this.interacting = interacting;
    }


    //---------------------------------------------------------------------------------------------
    // setFloorIndex
    //---------------------------------------------------------------------------------------------

    void setFloorIndex( int index )
    {
        // The old value becomes the previous one even when index is unchanged, so both can end up
        // equal.
        previousFloorIndex = this.floorIndex;
        this.floorIndex = index;
    }


    //---------------------------------------------------------------------------------------------
    // setLocation
    //---------------------------------------------------------------------------------------------

    void setLocation( MPLocation l )
    {
        // A non-null location is marked selected and not highlighted. Null first deselects the
        // current location, if there is one, and then clears it.
        if( l != null )
        {
            this.location = l;
            this.location.setSelectedAndHighlighted( true, false );
        }
        else
        {
            if( this.location != null )
            {
                this.location.setSelectedAndHighlighted(  false,false );
            }
            this.location = null;
        }
    }


    //---------------------------------------------------------------------------------------------
    // isIgnoreCameraChanges
    //---------------------------------------------------------------------------------------------

    boolean isIgnoreCameraChanges()
    {
        return this.ignoreCameraChanges;
    }


    //---------------------------------------------------------------------------------------------
    // setRestrictedToVenue
    //---------------------------------------------------------------------------------------------

    void setRestrictedToVenue( boolean restricted )
    {
        this.restrictedToVenue = restricted;
    }


    //---------------------------------------------------------------------------------------------
    // setVenue
    //---------------------------------------------------------------------------------------------

    void setVenue( MPVenue venue )
    {
        // Ids are compared with "" standing for no venue. Going from none to a venue, from a venue
        // to none, or to a different venue notifies the listener; setting the same venue again
        // does not.
        String prev_id = "";
        String new_id = venue != null ? venue.getId() : "";

        if( this.venue != null )
        {
            prev_id = this.venue.getId();
        }

        // The tracker is told only about non-null venues, so clearing the venue leaves the
        // tracker's last venue in place.
        if ((venueTracker != null) && (venue != null))
        {
            venueTracker.setVenue(venue);
        }

        this.venue = venue;

        // A floor is selected automatically only while no floor index has been set and the mode is
        // AUTOMATIC; this.venue is assigned before selectFloor runs.
        if( venue != null &&
                this.floorIndex == Integer.MAX_VALUE &&
                this.mapControl.getFloorSelectionMode() == MPSelectionMode.AUTOMATIC )
        {
            this.mapControl.selectFloor( venue.getDefaultFloor() );
        }

        if (!new_id.equals(prev_id))
        {
            OnVenueFoundAtCameraTargetListener venueFoundListener = mapControl.getListeners().getVenueFoundListener();

            if (venueFoundListener != null)
            {
                // The listener receives the new venue, which is null when the venue was cleared.
                venueFoundListener.onVenueFoundAtCameraTargetListener( venue );
            }
        }
    }


    //---------------------------------------------------------------------------------------------
    // setHiddenFeatures
    //---------------------------------------------------------------------------------------------

    void setHiddenFeatures( List ids )
    {
        mapAccess.getMap().setHiddenFeatures( ids );
    }


    //---------------------------------------------------------------------------------------------
    // setBuilding
    //---------------------------------------------------------------------------------------------

    void setBuilding( MPBuilding building )
    {
        String prev_id = "";
        // Uses the same id comparison as setVenue. Unlike setVenue, no tracker is updated, and the
        // default floor comes from getDefaultFloorIndex.
        String new_id = building != null ? building.getId() : "";

        if( this.building != null )
        {
            prev_id = this.building.getId();
        }

        this.building = building;

        if( building != null &&
                this.floorIndex == Integer.MAX_VALUE &&
                this.mapControl.getFloorSelectionMode() == MPSelectionMode.AUTOMATIC )
        {
            this.mapControl.selectFloor( building.getDefaultFloorIndex() );
        }

        if (!new_id.equals(prev_id))
        {
            OnBuildingFoundAtCameraTargetListener buildingFoundListener = mapControl.getListeners().getBuildingFoundListener();

            if (buildingFoundListener != null)
            {
                buildingFoundListener.onBuildingFoundAtCameraTargetListener( building );
            }
        }
    }


    //---------------------------------------------------------------------------------------------
    // notifyPosition
    //---------------------------------------------------------------------------------------------

    final void notifyPosition( MPPositionResultInterface p )
    {
        // Skipped entirely when there is no renderer or map yet; setPositionResult still keeps the
        // position.
        if( mapControl.getRenderer() != null && mapAccess.getMap() != null )
        {
            // Runs off the calling thread, so the indicator may update after this method returns.
            // The indicator draws a position without floor information on floor 0.
            TaskRunner.runInBackground( () ->
            {
                // The indicator is looked up inside the task, because it may be replaced or
                // removed before the task runs.
                if( mapControl.getPositionIndicator() != null )
                {
                    mapControl.getPositionIndicator().updatePosition( p );
                }
            } );
        }
    }


    //---------------------------------------------------------------------------------------------
    // setCachedItems
    //---------------------------------------------------------------------------------------------

    void setCachedItems( List items )
    {
        synchronized( cachedItems )
        {
            // clear and addAll run under one lock, so getCachedItems never copies a half-replaced
            // list.
            cachedItems.clear();
            cachedItems.addAll( items );
        }
    }


    //---------------------------------------------------------------------------------------------
    // setIgnoreCameraChanges
    //---------------------------------------------------------------------------------------------

    void setIgnoreCameraChanges( boolean b )
    {
        this.ignoreCameraChanges = b;
    }

}
