/*
 * Ties a map provider to the SDK's data. The constructor builds the shared state, listener hub,
 * render loop, selector and floor manager, giving each this control in its MapHost, LocationSource
 * or SelectionController role. create registers the control with QuadaRix and starts it. start
 * wires up the provider, listeners and rule events, and finishes init at once if the SDK is ready;
 * otherwise QuadaRix later calls onDataReady or onSyncDataReady. App calls mostly forward to the
 * render loop, selector or listener hub, and most state changes end in renderLoop.requestRender.
 */
package com.quadarix.core;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.quadarix.core.errors.MIError;
import com.quadarix.core.errors.MIErrorEnum;
import com.quadarix.core.models.MPCameraEvent;
import com.quadarix.core.models.MPCameraEventListener;
import com.quadarix.core.models.MPCameraPosition;
import com.quadarix.core.models.MPIMapProvider;
import com.quadarix.core.models.MPIMarker;
import com.quadarix.core.models.MPOnInfoWindowClickListener;
import com.quadarix.core.models.MPOnMarkerClickListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Shows QuadaRix's locations on a map: draws them by their display rules, follows the venue,
 * building and floor in view, and selects locations and floors.
 * <p>
 * Made with {@link #create(MPIMapConfig, OnMapControlReadyListener)}; the listener is told once
 * the control has the solution's data and is drawing.
 */
public class MapControl implements MapHost, LocationSource, SelectionController
{
    private final MPIMapConfig config;
    /**
     * Declared before watermarkController because field initialisers run in order, and the
     * watermark controller is given this viewport.
     */
    private final MapViewport viewport = new MapViewport();
    private final WatermarkController watermarkController = new WatermarkController( viewport );
    private final MapState mapState;
    private final FloorSelectorManager floorSelectorManager;
    private final MapListenerHub listeners;
    private final MapRenderLoop renderLoop;
    private final LocationSelector locationSelector;
    private final FloorManager floorManager;
    private final PositionIndicator positionIndicator;
    /**
     * Listeners for markers with fixed ids, kept apart from the general marker listener in the
     * hub.
     */
    private final Map<String, MPOnMarkerClickListener> markerClickListeners = new HashMap<>();
    /**
     * Made on the first enableLiveData call.
     */
    private LiveLocationManager liveLocationManager;
    /**
     * Set only when start finds no map provider. It is passed to the render loop when init
     * completes and returned by getInitError.
     */
    private MIError initError;
    /**
     * Cleared on the first IDLE camera event while a provider exists. volatile, so other threads
     * see the change.
     */
    private volatile boolean mapLoading = true;
    /**
     * Set last in onDestroy. It stops a repeat destroy and makes getContext and getMapProvider
     * return null.
     */
    private volatile boolean destroyed;

    private MapControl( MPIMapConfig config )
    {
        this.config = config;
        // MapState is made first, because the floor manager is attached to it as venue tracker
        // further down.
        mapState = new MapState( this );
        floorSelectorManager = new FloorSelectorManager( config );
        listeners = new MapListenerHub( this, this, this, new WeakReference<>( this ) );
        renderLoop = new MapRenderLoop( this, listeners, this );
        // Selection starts with the config's floor and building selection modes and its initial
        // floor index.
        locationSelector = new LocationSelector( this, this, listeners, config.getFloorSelectionMode(),
                config.getBuildingSelectionMode(), config.getInitialFloorIndex() );
        floorManager = new FloorManager( this );
        mapState.setVenueTracker( floorManager );
        // Without a map provider no position indicator is made. The field can therefore be null,
        // and onDestroy checks it.
        positionIndicator = config.getMapProvider() != null ? new PositionIndicator( this, config ) : null;
    }

    /**
     * Makes a map control on the map of the config. The listener is told on the main thread,
     * with an error when the config has no map.
     */
    public static MapControl create( MPIMapConfig config, OnMapControlReadyListener listener )
    {
        MapControl mapControl = new MapControl( config );
        // The ready listener is set before start, because start may report a missing provider to
        // it at once.
        mapControl.listeners.setMapControlReadyListener( listener );
        // Registered before start, so QuadaRix can reach this control with its state and data
        // calls.
        QuadaRix.getInternal().registerMapControlInstance( mapControl );
        mapControl.start();
        return mapControl;
    }

    private void start()
    {
        MPIMapProvider provider = getMapProvider();
        // With no provider, the error is stored and reported, and nothing else is wired. The
        // stored error is what onDataReady later hands to the render loop.
        if( provider == null ) {
            initError = new MIError( MIErrorEnum.UNKNOWN_ERROR, "The map config has no map provider" );
            listeners.notifyMapControlError( initError );
            return;
        }
        View mapView = config.getMapView();
        // The render loop gets the map view itself when it is a ViewGroup or null, and otherwise
        // the view's parent as its container.
        renderLoop.setContainerView( mapView instanceof ViewGroup || mapView == null ? mapView : (View) mapView.getParent() );
        if( config.getTypeface() != null ) {
            renderLoop.setTypeface( config.getTypeface() );
        }
        renderLoop.clusterAdapter = config.getClusterIconAdapter();
        provider.setInfoWindowAdapter( config.getInfoWindowAdapter() );
        listeners.bindToProvider( provider );
        // Location updates from QuadaRix now reach the render loop's listener.
        QuadaRix.getInternal().addLocationsUpdatedListener( renderLoop.locationsListener );
        // A static hook: display rule changes redraw through this control's render loop until
        // another control's start replaces it.
        DisplayRuleEvents.ruleChangedListener = renderLoop::requestRender;
        // A null setting counts as false.
        showUserPosition( Boolean.TRUE.equals( config.getShowUserPosition() ) );
        // If the data is already in, init finishes now; otherwise it waits for QuadaRix to call
        // in.
        if( QuadaRix.isReady() ) {
            onDataReady();
        }
    }

    /**
     * Drops what the SDK's statics hold of the map controls.
     */
    static void clearStaticReferences()
    {
        // The hooks get empty lambdas, so calls through them still work but do nothing and hold no
        // control.
        MapRenderLoop.readyListener = () -> {
        };
        DisplayRuleEvents.ruleChangedListener = () -> {
        };
        LocationUpdateRegistry.getInstance().clear();
    }

    //---------------------------------------------------------------------------------------------
    // The app's calls
    //---------------------------------------------------------------------------------------------

    /**
     * Shows the floor of the given index on the map, and tells the floor update listeners.
     */
    public void selectFloor( int floorIndex )
    {
        // When the app has set a floor-selected listener, the index goes to that listener instead.
        // The selector changes the floor itself only when no such listener is set.
        OnFloorSelectedListener floorSelectedListener = listeners.getFloorSelectedListener();
        if( floorSelectedListener != null ) {
            floorSelectedListener.onFloorSelected( floorIndex );
        } else {
            locationSelector.selectFloor( floorIndex );
        }
    }

    /**
     * @return the floor index shown, Integer.MAX_VALUE before any
     */
    public int getCurrentFloorIndex()
    {
        return mapState.getFloorIndex();
    }

    /**
     * Selects the location as the behavior says; null deselects.
     */
    @Override
    public void selectLocation( MPLocation location, MPSelectionBehavior behavior )
    {
        locationSelector.selectLocation( location, behavior );
    }

    public void deSelectLocation()
    {
        locationSelector.deselectAll();
    }

    /**
     * Shows only the locations that the filter finds, and fits the camera to them.
     */
    public void setFilter( MPFilter filter, MPSuccessListener listener )
    {
        renderLoop.setFilter( filter, true, false, 0, true, listener, true, null );
    }

    /**
     * Shows all locations again.
     */
    public void clearFilter()
    {
        renderLoop.resetFilter();
    }

    public void addOnFloorUpdateListener( OnFloorUpdateListener listener )
    {
        listeners.addFloorUpdateListener( listener );
    }

    public void removeOnFloorUpdateListener( OnFloorUpdateListener listener )
    {
        listeners.removeFloorUpdateListener( listener );
    }

    public void addOnCameraEventListener( MPCameraEventListener listener )
    {
        listeners.addCameraEventListener( listener );
    }

    public void removeOnCameraEventListener( MPCameraEventListener listener )
    {
        listeners.removeCameraEventListener( listener );
    }

    /**
     * The listener is told of clicks on markers; returning true keeps the location from being
     * selected.
     */
    public void setOnMarkerClickListener( MPOnMarkerClickListener listener )
    {
        listeners.setMarkerClickListener( listener );
    }

    public void setOnInfoWindowClickListener( MPOnInfoWindowClickListener listener )
    {
        listeners.setInfoWindowClickListener( listener );
    }

    public void setOnInfoWindowCloseListener( MPOnInfoWindowClickListener listener )
    {
        listeners.setInfoWindowClickCallback( listener );
    }

    public void setOnVenueFoundAtCameraTargetListener( OnVenueFoundAtCameraTargetListener listener )
    {
        listeners.setVenueFoundListener( listener );
    }

    public void setOnBuildingFoundAtCameraTargetListener( OnBuildingFoundAtCameraTargetListener listener )
    {
        listeners.setBuildingFoundListener( listener );
    }

    /**
     * Shows or hides the user's position on the map.
     */
    public void showUserPosition( boolean show )
    {
        mapState.setTrackingEnabled( show );
    }

    public void setOnLocationSelectedListener( OnLocationSelectedListener listener )
    {
        listeners.setLocationSelectedListener( listener );
    }

    public void setOnMapClickListener( MPOnMapClickListener listener )
    {
        listeners.setMapClickListener( listener );
    }

    public void setOnLocationClusterClickListener( OnLocationClusterClickListener listener )
    {
        listeners.setClusterClickListener( listener );
    }

    /**
     * Keeps the camera, the map's logo and the SDK's views inside the padding, in pixels.
     */
    public void setMapPadding( int left, int top, int right, int bottom )
    {
        // The viewport keeps the padding for the SDK's own layout, and the provider gets it for
        // its camera and logo. The watermark is then laid out again inside the new padding. After
        // onDestroy the provider is null, so only the viewport and watermark are updated.
        viewport.setBounds( new ViewportBounds( left, top, right, bottom ) );
        MPIMapProvider provider = getMapProvider();
        if( provider != null ) {
            provider.setPadding( left, top, right, bottom );
        }
        renderLoop.layoutWatermark();
    }

    /**
     * Starts the live updates of a domain type ("availability", "occupancy", "position", ...) for
     * the locations in view; the listener is told of each location that gets one.
     */
    public void enableLiveData( String domainType, OnLiveLocationUpdateListener listener )
    {
        // The manager is made on first use, and later calls reuse it.
        if( liveLocationManager == null ) {
            liveLocationManager = new LiveLocationManager( this, this, listeners );
        }
        liveLocationManager.subscribe( domainType, true, listener );
    }

    public void disableLiveData( String domainType )
    {
        // Does nothing when live data was never enabled.
        if( liveLocationManager != null ) {
            liveLocationManager.unsubscribe( domainType );
        }
    }

    //---------------------------------------------------------------------------------------------
    // QuadaRix's calls
    //---------------------------------------------------------------------------------------------

    /**
     * The solution's data is in: the control finishes its start (the ready listener is told) and
     * starts drawing it, on the main thread.
     */
    void onDataReady()
    {
        // Both steps run in one task on the main thread: init completes first, then the first pass
        // over the state.
        TaskRunner.runOnMainThread( () -> {
            renderLoop.onInitComplete( initError );
            renderLoop.processState();
        } );
    }

    void onStateChanged( QuadaRixState newState, QuadaRixState previousState )
    {
        // Only the move to READY redraws; other transitions are ignored here.
        if( newState == QuadaRixState.READY ) {
            renderLoop.requestRender();
        }
    }

    /**
     * The labels follow the language, so everything is drawn again.
     */
    void onLanguageChanged( String newLanguage, String previousLanguage )
    {
        renderLoop.requestRender();
    }

    /**
     * The data shown belongs to the previous key: the selection and filter are dropped.
     */
    void onApiKeyChanged( String newApiKey, String previousApiKey )
    {
        deSelectLocation();
        // The cached items behind getFilterIds are emptied first. Then the render loop drops its
        // locations and redraws.
        mapState.setCachedItems( new ArrayList() );
        renderLoop.resetLocations();
        renderLoop.requestRender();
    }

    /**
     * @return whether a data sync that stopped for want of data should go on for this control
     */
    boolean shouldResumeSync()
    {
        return !destroyed;
    }

    MapRenderLoop getRenderer()
    {
        return renderLoop;
    }

    WeakReference<DisplayRuleResolver> getDisplayRuleManager()
    {
        // Comes from QuadaRix, not from this control. The reference's get returns null once it is
        // cleared.
        return QuadaRix.getInternal().getDisplayRuleManager();
    }

    /**
     * Stops drawing and lets go of the map and the listeners.
     */
    void onDestroy()
    {
        // A second call returns at once.
        if( destroyed ) {
            return;
        }
        QuadaRix.getInternal().unregisterMapControlInstance( this );
        // Rendering is terminated only while QuadaRix is initialised, but the render loop is
        // released either way.
        if( QuadaRix.isInitialized() ) {
            renderLoop.terminateRendering();
        }
        renderLoop.release();
        listeners.clearListeners();
        if( positionIndicator != null ) {
            positionIndicator.release();
        }
        if( liveLocationManager != null ) {
            liveLocationManager.unsubscribeAll();
        }
        LocationUpdateRegistry.getInstance().clear();
        // destroyed is set last, so getContext and getMapProvider still answer during the teardown
        // above.
        destroyed = true;
    }

    //---------------------------------------------------------------------------------------------
    // The parts of the control
    //---------------------------------------------------------------------------------------------

    MapListenerHub getListeners()
    {
        return listeners;
    }

    LocationSelector getLocationSelector()
    {
        return locationSelector;
    }

    PositionIndicator getPositionIndicator()
    {
        return positionIndicator;
    }

    MPSelectionMode getFloorSelectionMode()
    {
        return config.getFloorSelectionMode();
    }

    MapViewport getViewport()
    {
        return viewport;
    }

    //---------------------------------------------------------------------------------------------
    // MapHost
    //---------------------------------------------------------------------------------------------

    @Override
    public MapControl getMapControl()
    {
        return this;
    }

    @Override
    public MapState getMapState()
    {
        return mapState;
    }

    @Override
    public Context getContext()
    {
        // Returns null after destroy even though the config still holds the context;
        // getMapProvider below does the same for the provider.
        return destroyed ? null : config.getContext();
    }

    @Override
    public MPIMapProvider getMapProvider()
    {
        return destroyed ? null : config.getMapProvider();
    }

    /**
     * @return true until the map's camera first comes to rest
     */
    @Override
    public boolean isMapLoading()
    {
        return mapLoading;
    }

    @Override
    public MPIMapConfig getConfig()
    {
        return config;
    }

    @Override
    public WatermarkController getWatermarkController()
    {
        return watermarkController;
    }

    @Override
    public List<MPLocation> getFilterIds()
    {
        return mapState.getCachedItems();
    }

    //---------------------------------------------------------------------------------------------
    // LocationSource
    //---------------------------------------------------------------------------------------------

    @Override
    public MPLocation getLocation( MPIMarker marker )
    {
        return renderLoop.getLocationForMarker( marker );
    }

    @Override
    public List<MPLocation> getLocations()
    {
        List<MPLocation> locations = renderLoop.getLocations();
        // Never null: an empty list stands in when the render loop has none.
        return locations != null ? locations : new ArrayList<>();
    }

    @Override
    public Set<MPLocation> getVisibleLocations()
    {
        return renderLoop.getVisibleLocations();
    }

    @Override
    public MPOnMarkerClickListener getMarkerClickListener( String markerId )
    {
        // null when no listener was set for that id.
        return markerClickListeners.get( markerId );
    }

    /**
     * Sends clicks on the marker of a fixed id, such as "START_MARKER", to the listener.
     */
    void setMarkerClickListener( String markerId, MPOnMarkerClickListener listener )
    {
        // A second listener for the same id replaces the first.
        markerClickListeners.put( markerId, listener );
    }

    @Override
    public View getView()
    {
        // Unlike getMapProvider, this still answers after destroy.
        return config.getMapView();
    }

    @Override
    public MPCameraPosition getCameraPosition()
    {
        return renderLoop.getCameraPosition();
    }

    @Override
    public void onLocationDeselected()
    {
        // The listener is told of deselection as a selection of null, and then the map redraws.
        OnLocationSelectedListener listener = listeners.getLocationSelectedListener();
        if( listener != null ) {
            listener.onLocationSelected( null );
        }
        renderLoop.requestRender();
    }

    @Override
    public void onFloorChanged()
    {
        renderLoop.requestRender();
    }

    /**
     * On each rest of the camera the venue and building in view are looked up again.
     */
    @Override
    public void onCameraEvent( MPCameraEvent event )
    {
        renderLoop.onCameraEvent( event );
        // Every event reaches the render loop first. Only an IDLE event with a live provider ends
        // the loading state.
        if( event == MPCameraEvent.IDLE && getMapProvider() != null ) {
            mapLoading = false;
            renderLoop.findVenueAtCameraTarget( locationSelector.onVenueFoundListener );
        }
    }

    @Override
    public void onSyncDataReady( MIError error )
    {
        // The error passed in is not used here; the render loop gets initError, set in start,
        // instead.
        onDataReady();
    }

    @Override
    public void refresh()
    {
        renderLoop.requestRender();
    }

    /**
     * The map provider draws without animation, so both kinds of refresh draw the same.
     */
    @Override
    public void refresh( boolean animate )
    {
        refresh();
    }

    //---------------------------------------------------------------------------------------------
    // SelectionController
    //---------------------------------------------------------------------------------------------

    @Override
    public void selectFeature( String locationId, MPSelectionBehavior behavior )
    {
        // The selector looks the location up by its id.
        locationSelector.selectLocationById( locationId, behavior );
    }

    @Override
    public void deselectLocation()
    {
        // Same as deSelectLocation; both clear every selection.
        deSelectLocation();
    }

    @Override
    public FloorSelectorManager getFloorSelectorManager()
    {
        return floorSelectorManager;
    }

    @Override
    public MIError getInitError()
    {
        // null unless start found no map provider.
        return initError;
    }
}
