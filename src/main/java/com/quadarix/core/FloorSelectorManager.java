/*
 * Keeps the floor list and the selected index itself, so both can be set before a selector exists;
 * attachTo replays them onto it. After attaching, setBuilding and setSelectedFloor push straight
 * to the view. A floor picked in the view updates the index and goes out to the listeners, while
 * zoom changes made before attachTo are dropped.
 */
package com.quadarix.core;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the floor selector view in step with the map: the floors of the building in view, the
 * floor shown and the zoom level. Floors chosen in the view go to the floor change listeners.
 */
final class FloorSelectorManager
{
    private final MPIMapConfig config;
    /**
     * Copy-on-write, so the loop in attachTo's callback walks a snapshot, and a listener may add
     * another listener while it runs.
     */
    private final List<FloorSelectionAdapter> floorChangeListeners = new CopyOnWriteArrayList<>();
    private MPFloorSelectorInterface floorSelector;
    private List<MPFloor> floors = new ArrayList<>();
    private int selectedFloor = Integer.MAX_VALUE;

    FloorSelectorManager( MPIMapConfig config )
    {
        this.config = config;
    }

    /**
     * Shows a floor selector in the container: the app's own from the config, else the given
     * default one. Nothing is added when the config hides the selector.
     */
    void attachTo( MPFloorSelectorInterface defaultSelector, ViewGroup container )
    {
        floorSelector = config.getFloorSelector() != null ? config.getFloorSelector() : defaultSelector;
        // The index is stored before the listeners run, so a listener that reads getSelectedFloor
        // already sees the new floor.
        floorSelector.setOnFloorSelectionChangedListener( floor -> {
            selectedFloor = floor.getFloorIndex();
            for( FloorSelectionAdapter listener : floorChangeListeners ) {
                listener.onFloorSelected( floor );
            }
        } );
        floorSelector.setFloors( floors );
        showSelectedFloor();
        View view = floorSelector.getView();
        // A view that already has a parent is not added again, since ViewGroup.addView throws for
        // such a child; a null container simply skips the add.
        if( container != null && view != null && view.getParent() == null && config.isFloorSelectorShown() ) {
            container.addView( view );
        }
        // Called either way, so a selector the config hides is told to hide even though its view
        // was never added.
        floorSelector.show( config.isFloorSelectorShown() );
    }

    void addFloorChangeListener( FloorSelectionAdapter listener )
    {
        if( !floorChangeListeners.contains( listener ) ) {
            floorChangeListeners.add( listener );
        }
    }

    /**
     * @return the floor index shown, Integer.MAX_VALUE before any
     */
    int getSelectedFloor()
    {
        return selectedFloor;
    }

    /**
     * Marks the floor as shown in the selector, without telling the listeners.
     */
    void setSelectedFloor( int floorIndex )
    {
        selectedFloor = floorIndex;
        showSelectedFloor();
    }

    /**
     * Offers the floors of the building, or none without a building.
     */
    void setBuilding( MPBuilding building )
    {
        // Copied, so later changes to the building's own list reach the selector only when
        // setBuilding is called again.
        floors = building != null ? new ArrayList<>( building.getFloors() ) : new ArrayList<>();
        if( floorSelector != null ) {
            floorSelector.setFloors( floors );
            showSelectedFloor();
        }
    }

    void setZoomLevel( float zoom )
    {
        if( floorSelector != null ) {
            floorSelector.zoomLevelChanged( zoom );
        }
    }

    private void showSelectedFloor()
    {
        if( floorSelector == null ) {
            return;
        }
        // There is no break. If no floor has the index, none is marked; if several share it, each
        // is passed in turn and the last one passed is the final call.
        for( MPFloor floor : floors ) {
            if( floor.getFloorIndex() == selectedFloor ) {
                floorSelector.setSelectedFloor( floor );
            }
        }
    }
}
