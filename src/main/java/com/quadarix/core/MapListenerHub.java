/*
 * Owns every listener the map control installs on its map provider, and forwards provider events
 * to selection, to the location source and to listeners set from outside. initClickListeners
 * builds the provider-facing lambdas, bindToProvider installs them, and clearListeners removes and
 * nulls them, so the calls must come in that order. Map, marker and feature clicks end in
 * SelectionController calls, and marker clicks on clusters may animate the camera. Camera events
 * go to the location source and are fanned out to registered camera listeners. Outside listeners
 * are plain fields read when an event arrives, so a listener set later applies to the next event.
 */
package com.quadarix.core;

import android.graphics.Point;

import com.quadarix.core.errors.MIError;
import com.quadarix.core.models.IOnMapClickListener;
import com.quadarix.core.models.MPCameraEvent;
import com.quadarix.core.models.MPCameraEventListener;
import com.quadarix.core.models.MPIMapProvider;
import com.quadarix.core.models.MPOnFeatureClickListener;
import com.quadarix.core.models.MPOnInfoWindowClickListener;
import com.quadarix.core.models.MPOnMarkerClickListener;
import com.quadarix.log.enums.Event;
import com.quadarix.log.enums.LogDomain;
import com.quadarix.log.model.LogEvent;

import java.lang.ref.WeakReference;

import kotlin.Unit;

/**
 * Routes map provider callbacks to selection, the location source and the listeners set by the
 * map's user. The provider-facing listeners only exist after initClickListeners has run.
 */
final class MapListenerHub
{
    private MapHost mapHost;
    /**
     * Receives every camera event the provider reports, after the location source has handled the
     * event types it takes.
     */
    private final ListenerCollectionUnit < MPCameraEventListener > cameraListeners;
    private ListenerCollectionUnit < OnFloorUpdateListener > floorUpdateListeners;

    /**
     * These provider-facing listeners are null until initClickListeners runs, and null again after
     * clearListeners.
     */
    private IOnMapClickListener internalMapClickListener;
    private OnMapControlReadyListener mapControlReadyListener;
    private MPOnMarkerClickListener providerMarkerClickListener;
    private MPOnFeatureClickListener groundOverlayClickListener;
    private MPOnFeatureClickListener extrusionClickListener;
    private MPOnFeatureClickListener model3DClickListener;

    private MPOnInfoWindowClickListener providerInfoWindowClickListener;
    private MPOnInfoWindowClickListener infoWindowCloseListener;
    private MPCameraEventListener cameraEventListener;
    /**
     * Set through setInfoWindowClickCallback. It receives info window close events, not clicks.
     */
    private MPOnInfoWindowClickListener infoWindowClickCallback;

    private final SelectionController selectionController;
    /**
     * Receives camera events, sync data and refresh requests. It also supplies the marker
     * callbacks and the location list used for cluster hit testing.
     */
    private LocationSource mapEventHandler;

    private final WeakReference ownerRef;

    /**
     * Both listener collections start empty. Nothing reaches the provider until initClickListeners
     * and bindToProvider have run.
     */
    public MapListenerHub(MapHost aMapHost, LocationSource mapEventHandler,
                           SelectionController selectionController, WeakReference ownerRef)
    {
        this.selectionController = selectionController;
        this.mapEventHandler = mapEventHandler;
        this.mapHost = aMapHost;
        this.cameraListeners = new ListenerCollectionUnit<>();
        this.floorUpdateListeners = new ListenerCollectionUnit<>();
        this.ownerRef = ownerRef;
    }

    /**
     * Call after initClickListeners, or every listener handed to the provider is still null.
     */
    void bindToProvider(MPIMapProvider aMapProvider) {
        aMapProvider.setOnMapClickListener(internalMapClickListener);
        aMapProvider.setOnMarkerClickListener(providerMarkerClickListener);
        aMapProvider.setOnGroundoverlayClickListener(groundOverlayClickListener);
        aMapProvider.setOnExtrusionClickListener(extrusionClickListener);
        aMapProvider.setOnModel3DClickListener(model3DClickListener);
        aMapProvider.setOnInfoWindowClickListener(providerInfoWindowClickListener);
        aMapProvider.setOnInfoWindowCloseListener(infoWindowCloseListener);
        aMapProvider.setOnCameraEventListener(cameraEventListener);
    }

    /**
     * Returns null once notifyMapControlError has fired the listener, and after clearListeners.
     */
    OnMapControlReadyListener getMapControlReadyListener() {
        return this.mapControlReadyListener;
    }

    OnBuildingFoundAtCameraTargetListener getBuildingFoundListener() {
        return this.buildingFoundListener;
    }

    OnFloorSelectedListener getFloorSelectedListener() { return this.floorSelectedListener; }

    /**
     * Null until set, and null again after clearListeners.
     */
    OnLocationSelectedListener getLocationSelectedListener() {
        return this.locationSelectedListener;
    }

    OnVenueFoundAtCameraTargetListener getVenueFoundListener() {
        return this.venueFoundListener;
    }

    MapHost getMapHost() {
        return this.mapHost;
    }

    /**
     * Calling this again replaces the lambdas, but the provider keeps the old ones until
     * bindToProvider runs again.
     */
    void initClickListeners()
    {
        // Every map click deselects the current location first, even when latLng is null.
        this.internalMapClickListener = latLng ->
        {
            Logger.getInstance().log(LogEvent.create(LogDomain.Map, Event.MapClicked));
            selectionController.deselectLocation();
            if( latLng != null )
            {
                // The click is recorded first, so the RenderedLocations captured below carry this
                // click point.
                mapHost.getMapState().getMapAccess().onMapClicked(latLng);
                MapState mapState =  mapHost.getMapState();
                // Without a provider there is no projection, so hit testing is skipped, but the
                // deselection above still holds.
                if ( mapState.getMapAccess().getMapProvider() != null )
                {
                    // Cluster hit testing runs in the background. A location found there is
                    // selected back on the UI thread.
                    TaskRunner.runInBackground(
                        new ClusterClickHandler(
                            mapState.getMapAccess().getRenderedLocations(),
                            mapState.getMapAccess().getMapProvider().getCameraOperator().getProjection(),
                            mpLocation -> {
                                // Returns false whatever the selection does, because the selection
                                // is only posted at this point and has no result yet.
                                TaskRunner.runOnUiThread(()->onLocationClicked(mpLocation));
                                return false;
                            },
                            mapHost.getContext(),
                            mapState.getFloorIndex(),
                            mapEventHandler.getLocations(),
                            mapClickListener
                        ));
                }
            }
        };

        // Ground overlay, extrusion and 3D model clicks all select the feature without zooming to
        // fit it.
        this.groundOverlayClickListener = feature ->
        {
            // Unlike plain map clicks, feature clicks do not deselect first; selectFeature is the
            // only call made.
            this.selectionController.selectFeature(feature,
                                  new MPSelectionBehavior.Builder().setZoomToFit(false).build());
        };

        this.extrusionClickListener = feature ->
        {
            this.selectionController.selectFeature(feature,
                                  new MPSelectionBehavior.Builder().setZoomToFit(false).build());
        };

        this.model3DClickListener = feature ->
        {
            this.selectionController.selectFeature(feature,
                    new MPSelectionBehavior.Builder().setZoomToFit(false).build());
        };

        this.providerMarkerClickListener = marker -> {
            // A null id skips both the switch and the cluster check. Only the location lookup and
            // the user's marker listener then see the marker.
            String markerId = marker.getId();

            if ( markerId != null )
            {
                switch (markerId)
                {
                    // Start and end markers go to the callback the location source holds for that
                    // id. Without one, the break falls through to the location lookup below.
                    case "START_MARKER":
                    case "END_MARKER":
                    {
                        // The location source decides which callback applies for each id. For
                        // example, a START_MARKER with a registered callback is consumed here and
                        // never selected.
                        final MPOnMarkerClickListener callback = mapEventHandler.getMarkerClickListener( markerId );
                        if ( callback != null )
                        {
                            callback.onMarkerClick(marker);
                            return true;
                        }
                    } break;

                    // Markers with this id are consumed with no further handling.
                    case "-<MIBD>-":
                        return true;
                }
            }

            // Looked up before the cluster check, so the same result serves both the user's
            // listener check and the selection fallback below.
            MPLocation location = QuadaRix.getLocationById(markerId);
            // Ids containing "u0" are looked up as clusters. An id that matches no cluster falls
            // through to the location handling below.
            if ( markerId != null && markerId.contains("u0") )
            {
                // Clusters are fetched from the map state by marker id. A null result means the id
                // names no current cluster.
                LocationCluster cluster = mapHost.getMapState().getItem( markerId );
                if ( cluster != null )
                {
                    // A cluster listener that returns true suppresses the default zoom to the
                    // cluster's bounds.
                    if ( clusterClickListener == null || !clusterClickListener.onLocationClusterClick(cluster.getCenter(), cluster.getLocations()) )
                    {
                        Point screenSize = ColorUtil.getScreenSize( mapHost.getContext() );
                        // The padding is 10% of the shorter screen side, e.g. 1080x1920 gives 108
                        // px.
                        int padding = (int) Math.min( screenSize.x * 0.1, screenSize.y * 0.1 );

                        if ( mapHost.getMapControl().getMapProvider() != null )
                        {
                            // The animation runs for 1000 ms. Markers are refreshed only on
                            // FINISHED, so an interrupted animation does not refresh them.
                            TaskRunner.runOnUiThread(() -> mapHost.getMapControl().getMapProvider().getCameraOperator().animateCamera(cluster.getBounds(), 1000, padding, event ->
                            {
                                if( event == MPCameraEvent.FINISHED )
                                {
                                    mapEventHandler.refresh(true);
                                }
                            }));
                        }
                    }
                    // A found cluster always consumes the click, whether or not the camera moved.
                    return true;
                }
            }
            else if (location != null && markerClickListener != null && markerClickListener.onMarkerClick(marker))
            {
                // The user's listener consumed the click, so it is logged with the location type
                // and the location is not selected.
                Logger.getInstance().log(LogEvent.create(LogDomain.Map, Event.MapClicked)
                        .addParameter("location_type", location.getType()));
                return true;
            }

            // A location marker that the user's listener did not consume is selected. A marker
            // with no location goes to the user's listener, and its result is returned.
            if( location != null)
            {
                // onLocationClicked always returns true, so every marker with a location is
                // consumed on this path.
                return onLocationClicked(location);
            } else if(markerClickListener != null) {
                return markerClickListener.onMarkerClick(marker);
            }
            // With neither a location nor a user listener, the click is reported as not consumed.
            return false;
        };

        this.providerInfoWindowClickListener = marker ->
        {
            // With no user listener set, info window clicks are dropped.
            if( infoWindowClickListener != null )
            {
                infoWindowClickListener.onInfoWindowClick( marker );
            }
        };

        // Close events are forwarded to infoWindowClickCallback, not to infoWindowClickListener.
        this.infoWindowCloseListener = marker ->
        {
            if( infoWindowClickCallback != null )
            {
                infoWindowClickCallback.onInfoWindowClick( marker );
            }
        };

        // notifyMapControlError also calls this listener directly with IDLE, so after the ready
        // callback the location source and camera listeners see an IDLE even when the camera has
        // not moved.
        this.cameraEventListener = cameraEvent ->
        {
            // Only these events reach the location source. Every event, FINISHED included, reaches
            // the registered camera listeners.
            switch (cameraEvent) {
                case ON_MOVE:
                case IDLE:
                case MOVE_STARTED_DEVELOPER_ANIMATION:
                case MOVE_STARTED_GESTURE:
                case MOVE_CANCELLED:
                case MOVE_STARTED_API_ANIMATION:
                    this.mapEventHandler.onCameraEvent(cameraEvent);
                    break;
            }
            // Listeners are called one after another through the collection. Each lambda returns
            // Unit.INSTANCE because invoke takes a Kotlin function.
            cameraListeners.invoke(listener ->
            {
                listener.onCameraEvent(cameraEvent);
                return Unit.INSTANCE;
            });
        };
    }

    /**
     * Always returns true, so the click counts as consumed even for a null location. The camera
     * jumps with no animation and may switch floors. The info window shows only for locations that
     * are not excluded, and only when the config enables it.
     */
    boolean onLocationClicked( MPLocation location )
    {
        if( location != null )
        {
            Logger.getInstance().log(LogEvent.create(LogDomain.Map, Event.MapClicked)
                    .addParameter("location_type", location.getType()));

            boolean showInfoWindow = !location.excluded && mapHost.getConfig().isInfoWindowOnClickEnabled();

            // Unlike feature clicks, this path moves the camera. It shares their zoomToFit false.
            selectionController.selectLocation( location,
              new MPSelectionBehavior.Builder().setMoveCamera(true).setShowInfoWindow( showInfoWindow ).setAnimationDuration( 0 ).setZoomToFit(false).setAllowFloorChange(true).build());
        }

        return true;
    }

    void removeCameraEventListener(MPCameraEventListener aListener) {
        // The removal locks the collection, so it cannot interleave with other code that
        // synchronizes on the same object.
        synchronized( this.cameraListeners ) {
            this.cameraListeners.remove( aListener );
        }
    }

    /**
     * mapEventHandler is read when sync data arrives, not when this field is created.
     */
    private final OnSyncDataReadyListener syncDataReadyListener = syncData -> mapEventHandler.onSyncDataReady(syncData);

    OnSyncDataReadyListener getSyncDataReadyListener() {
        return syncDataReadyListener;
    }

    void addCameraEventListener(MPCameraEventListener aListener) {
        // A listener added here receives every camera event from the next one on, FINISHED
        // included.
        cameraListeners.add(aListener);
    }

    /**
     * Sets the floor, then notifies floor update listeners, then refreshes the location source.
     */
    private OnFloorSelectedListener floorSelectedListener = floorIndex ->
    {
        // A missing floor manager only skips storing the floor; the floor update listeners still
        // run.
        FloorManager floorManager = mapHost.getMapState().getVenueTracker();
        if (floorManager != null)
        {
            floorManager.setSelectedFloor(floorIndex);
        }

        MapState mapState = mapHost.getMapState();
        // Each listener receives the map state's current building together with the newly selected
        // floor index.
        this.floorUpdateListeners.invoke(listener ->
        {
            listener.onFloorUpdate(mapState.getBuilding(), floorIndex);
            return Unit.INSTANCE;
        });

        if ( mapState == null ) {
            return;
        }

        // The refresh animates only when the floor differs from the previous one.
        boolean animate = mapState.getPreviousFloorIndex() != floorIndex;
        // For example, choosing floor 2 when the previous floor was 1 refreshes with animation,
        // and choosing floor 1 again refreshes without it.
        mapEventHandler.refresh(animate);
    };

    void removeFloorUpdateListener(OnFloorUpdateListener listener) {
        this.floorUpdateListeners.remove(listener);
    }

    void setInfoWindowClickCallback(MPOnInfoWindowClickListener callback) {
        // Replaces any earlier callback. Passing null turns off forwarding of close events.
        this.infoWindowClickCallback = callback;
    }

    /**
     * Only successful updates are stored in the map state. Failure and start events are ignored.
     */
    private OnPositionUpdateListener positionUpdateListener = new OnPositionUpdateListener()
    {
        @Override
        public void onPositionUpdate(MPPositionResultInterface result)
        {
            // The result is passed through as it arrives; nothing here checks it. The map host is
            // looked up on every update.
            getMapHost().getMapState().setPositionResult( result );
        }

        @Override
        public void onPositionFailed(MPPositionProvider positionProvider) {}

        @Override
        public void onPositioningStarted(MPPositionProvider positionProvider) {}
    };

    /**
     * floorSelectedListener is read on each call, so once clearListeners nulls it, floor
     * selections are dropped.
     */
    private final FloorSelectionAdapter floorSelectionAdapter = floor ->
    {
        if ( floorSelectedListener != null )
        {
            // Only the floor index is passed on; nothing else from the floor object is used.
            floorSelectedListener.onFloorSelected(floor.getFloorIndex());
        }
    };
    FloorSelectionAdapter getFloorSelectedAdapter() { return this.floorSelectionAdapter; }

    private OnLocationSelectedListener locationSelectedListener;
    void setLocationSelectedListener(OnLocationSelectedListener locationSelectedListener)
    {
        this.locationSelectedListener = locationSelectedListener;
    }

    private OnVenueFoundAtCameraTargetListener venueFoundListener;
    void setVenueFoundListener(OnVenueFoundAtCameraTargetListener listener) {
        this.venueFoundListener = listener;
    }

    private OnBuildingFoundAtCameraTargetListener buildingFoundListener;
    void setBuildingFoundListener(OnBuildingFoundAtCameraTargetListener listener)
    {
        this.buildingFoundListener = listener;
    }

    void addFloorUpdateListener(OnFloorUpdateListener listener) {
        floorUpdateListeners.add(listener);
    }

    /**
     * Read on each cluster marker click. While it is null, clusters always zoom to their bounds.
     */
    private OnLocationClusterClickListener clusterClickListener;
    void setClusterClickListener(OnLocationClusterClickListener aListener) {
        clusterClickListener = aListener;
    }

    /**
     * Handed to each ClusterClickHandler when a map click starts hit testing, so changing it
     * affects only later clicks.
     */
    private MPOnMapClickListener mapClickListener;
    void setMapClickListener(MPOnMapClickListener aListener) {
        mapClickListener = aListener;
    }

    /**
     * Asked first about markers that have a location, and is the only handler for markers without
     * one.
     */
    private MPOnMarkerClickListener markerClickListener;
    void setMarkerClickListener(MPOnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    private MPOnInfoWindowClickListener infoWindowClickListener;
    void setInfoWindowClickListener(MPOnInfoWindowClickListener aListener) {
        infoWindowClickListener = aListener;
    }

    void setMapControlReadyListener(OnMapControlReadyListener aMapControlReadyListener) {
        mapControlReadyListener = aMapControlReadyListener;
    }

    /**
     * The ready listener is called at most once: it is cleared after use. It is checked again on
     * the UI thread because it may have been cleared before the task runs.
     */
    void notifyMapControlError(MIError error) {
        // A null context means the map control is gone, so the error is not delivered.
        if (mapControlReadyListener == null ||
                mapHost.getContext() == null)
        {
            return;
        }
        TaskRunner.runOnUiThread(() -> {
            if (mapControlReadyListener != null) {
                mapControlReadyListener.onMapControlReady(mapHost.getMapControl(), error);
                mapControlReadyListener = null;
                // The synthetic IDLE goes through cameraEventListener, so the location source and
                // all camera listeners react as if the camera had stopped. This needs
                // initClickListeners to have run.
                cameraEventListener.onCameraEvent(MPCameraEvent.IDLE);
            }
        });
    }

    void registerLocationUpdater(OnWillUpdateLocationsOnMap anUpdater) {
        // Registers with the registry's single shared instance, not with this hub, and
        // clearListeners does not undo it.
        LocationUpdateRegistry.getInstance().register(anUpdater);
    }

    /**
     * Detaches from the provider before the fields are nulled. The position listener is removed
     * only once, so repeat calls skip that step.
     */
    void clearListeners() {
        // The map state must be present; only a missing provider is tolerated here.
        MapState mapState = this.mapHost.getMapState();

        if ( mapState.getMapAccess().getMapProvider() != null )
        {
            this.clearProvider( mapState.getMapAccess().getMapProvider() );
        }

        this.mapControlReadyListener = null;
        this.floorSelectedListener = null;
        this.mapClickListener = null;
        this.markerClickListener = null;
        this.infoWindowClickListener = null;
        this.infoWindowClickCallback = null;
        this.buildingFoundListener = null;

        // After this, bindToProvider would install null listeners until initClickListeners runs
        // again.
        this.internalMapClickListener = null;
        this.providerMarkerClickListener = null;
        this.groundOverlayClickListener = null;
        this.extrusionClickListener = null;
        this.model3DClickListener = null;

        this.providerInfoWindowClickListener = null;
        this.infoWindowCloseListener = null;
        this.cameraEventListener = null;
        this.clusterClickListener = null;
        this.locationSelectedListener = null;

        if( positionUpdateListener != null )
        {
            QuadaRix.getInstance().removeOnPositionUpdateListener( positionUpdateListener );
            positionUpdateListener = null;
        }
    }

    /**
     * Sets the map click, marker click, info window click, info window close and camera listeners
     * on the provider to null.
     */
    private void clearProvider( MPIMapProvider mapProvider )
    {
        mapProvider.setOnMapClickListener(null);
        mapProvider.setOnMarkerClickListener(null);
        mapProvider.setOnInfoWindowClickListener(null);
        mapProvider.setOnInfoWindowCloseListener(null);
        mapProvider.setOnCameraEventListener(null);
    }
}
