/*
 * Tracks and applies the map's selected venue, building, floor and location, writing each choice
 * into the MapHost's MapState and into its own BuildingFloorState. When the camera finds a venue,
 * onVenueFoundListener stores it and picks the building nearest the camera target among the
 * visible ones; updateSelectedBuilding then applies that building. selectLocation stores a
 * location and notifies the selection listener. It may change the floor, then selects the location
 * on the map provider, and can move the camera to the location's bounds or to its position, which
 * is shifted when the marker lies outside the view.
 */
package com.quadarix.core;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.View;

import com.quadarix.core.models.MPIMapProvider;
import com.quadarix.core.models.MPIMarker;
import com.quadarix.core.models.MPLatLng;
import com.quadarix.core.models.MPLatLngBounds;

import java.util.List;

class LocationSelector {
    static final String       LOG_TAG = "f3";
    private final       BuildingFloorState     buildingFloorState;
    private MPSelectionMode           locationSelectionMode;
    private MPSelectionMode           buildingSelectionMode;
    private MapHost           mapState;
    private final LocationSource mapView;
    private final MapListenerHub selectionListenerHolder;

    /**
     * A null venue counts as the empty id, so it replaces a current venue but changes nothing when
     * none is set; with no venue, the building selection is cleared through
     * updateSelectedBuilding(null).
     */
    final OnVenueFoundAtCameraTargetListener onVenueFoundListener = venue -> {
        boolean isVenueFound = (venue != null);

        String incomingVenueId = (isVenueFound) ? venue.getId() : "";

        MapState mapControlState = mapState.getMapState();
        MPVenue currentVenue = mapControlState.getVenue();
        String currentVenueId = (currentVenue != null) ? currentVenue.getId() : "";

        boolean isVenueDifferent = !incomingVenueId.equals(currentVenueId);
        if(isVenueDifferent) {
            mapControlState.setVenue(venue);
        }

        if(isVenueFound){
            findBuildingAtCameraTarget(this::updateSelectedBuilding);
        } else {
            updateSelectedBuilding(null);
        }
    };

    LocationSelector(MapHost mapState, LocationSource mapView, MapListenerHub selectionListenerHolder,
            MPSelectionMode locationSelectMode, MPSelectionMode buildingSelectMode, Integer inset) {
        // The inset is passed straight to the BuildingFloorState, which shares this MapHost.
        this.buildingFloorState = new BuildingFloorState(mapState, inset);
        this.locationSelectionMode = locationSelectMode;
        this.buildingSelectionMode = buildingSelectMode;
        this.mapState = mapState;
        this.mapView = mapView;
        this.selectionListenerHolder = selectionListenerHolder;
    }

    MPSelectionMode getLocationSelectionMode() {
        return locationSelectionMode;
    }

    /**
     * Gets the selection mode for buildings.
     * @return the selection mode for buildings.
     * @see MPSelectionMode
     */
    public MPSelectionMode getBuildingSelectionMode() {
        return buildingSelectionMode;
    }

    BuildingFloorState getBuildingFloorState() {
        return buildingFloorState;
    }

    /**
     * Sets the buildings selection mode.
     * @param buildingSelectionMode The mode to set the building selection to.
     * @category Mutator
     * @see MPSelectionMode
     */
    public void setBuildingSelectionMode(MPSelectionMode buildingSelectionMode) {
        this.buildingSelectionMode = buildingSelectionMode;
    }

    void applyBuildingSelection(MPBuilding building) {
        // Unlike updateSelectedBuilding, this applies the building to both states whatever the
        // building selection mode is.
        buildingFloorState.selectBuilding(building);

        MapState mapControlSate = mapState.getMapState();
        mapControlSate.setBuilding(building);
    }

    /**
     * Sets the locations selection mode.
     * @param locationSelectionMode The mode to set the location selection to.
     * @category Mutator
     * @see MPSelectionMode
     */
    public void setLocationSelectionMode(MPSelectionMode locationSelectionMode) {
        this.locationSelectionMode = locationSelectionMode;
    }

    /**
     * Deselects the currently selected location (if any is selected).
     * @see #deselectMarker(MPIMarker)
     * @category Mutator
     */
    void deselectAll() {
        // The view is told of the deselection only when a location was actually deselected.
        if (deselectMarker(null)) {
            mapView.onLocationDeselected();
        }
    }

    /**
     * Deselects the location of the given marker, or the selected location when the marker is null.
     * @param marker The marker to deselect, or null
     * @return True if a location was found and got deselected. False otherwise.
     */
    boolean deselectMarker(MPIMarker marker) {
        MapState participantsMapControlState = mapState.getMapState();
        MPLocation deselectedLocation;

        if (marker == null) {
            deselectedLocation = participantsMapControlState.getLocation();
        } else {
            deselectedLocation = mapView.getLocation(marker);
        }

        // The provider's selection is cleared even when no location is found.
        if (mapState.getMapControl().getMapProvider() != null) {
            mapState.getMapControl().getMapProvider().deselectLocation();
        }

        boolean didDeselect = false;

        // The state is cleared and the selected and highlighted flags are turned off only for a
        // found location, and the return value reports whether that happened.
        if (deselectedLocation != null) {
            participantsMapControlState.setLocation(null);
            deselectedLocation.setSelectedAndHighlighted(false,false);
            didDeselect = true;
        }

        return didDeselect;
    }

    void selectFloor(int floor) {

        MapState participantsMapControlState = mapState.getMapState();
        // The floor state changes first; then the view and the render loop's ready listener are
        // notified. After that, the venue tracker gets the floor index read back from the map
        // state. Without a map provider, the tracker is left alone.
        buildingFloorState.selectFloor(floor);
        mapView.onFloorChanged();

        MapRenderLoop.readyListener.onResult();

        if( participantsMapControlState.getMapAccess().getMapProvider() == null ) return;

        FloorManager venueTracker = participantsMapControlState.getVenueTracker();
        if( venueTracker != null )
            venueTracker.setFloorIndex(participantsMapControlState.getFloorIndex());
    }

    final void findBuildingAtCameraTarget(OnBuildingFoundAtCameraTargetListener listener) {

        MPIMapProvider map = mapState.getMapState().getMapAccess().getMapProvider();

        MPLatLngBounds visibleRegion = null;
        try {
            // The projection can throw IllegalStateException; that is logged and leaves the region
            // null, so no building is found.
            visibleRegion = map.getCameraOperator().getProjection().getVisibleRegion().latLngBounds;
        }catch (IllegalStateException e){
            MPDebugLog.LogE(LOG_TAG, "IllegalStateException caught: "+ e.getMessage());
        }
        MPLatLng centerPos = map.getCameraOperator().getCameraPosition().getTarget();
        MPBuilding building = null;

        MPBuildingCollection buildingCollection = QuadaRix.getBuildings();
        if (buildingCollection != null) {
            // Only buildings inside the visible region are candidates, and the one closest to the
            // camera target among them is chosen. No collection, no region or no building in the
            // region all give null.
            if ( visibleRegion != null ) {
                List<MPBuilding> buildings = buildingCollection.getBuildingsInBounds(visibleRegion);
                if (buildings != null && !buildings.isEmpty()) {
                    building = MPBuildingCollection.getBuildingClosestToCameraTarget(centerPos, buildings);
                }
            }
        }

        listener.onBuildingFoundAtCameraTargetListener(building);
    }

    /**
     * Null compares as the empty id, and ids compare ignoring case. An equal id changes nothing.
     * The floor state always follows the camera, but the control state follows it only when the
     * building selection mode is AUTOMATIC.
     */
    private void updateSelectedBuilding(MPBuilding building) {

        MapState mapContrState = mapState.getMapState();

        String newBuildingId = ( building != null ) ? building.getId() : "";
        MPBuilding currentVisitedBuilding = mapContrState.getBuilding();
        String currentBuildingId = ( currentVisitedBuilding != null ) ? currentVisitedBuilding.getId() : "";

        boolean isEqual = newBuildingId.equalsIgnoreCase(currentBuildingId);
        if(!isEqual){
            buildingFloorState.selectBuilding(building);
            if (buildingSelectionMode == MPSelectionMode.AUTOMATIC) {
                mapContrState.setBuilding(building);
            }
        }
    }

    /**
     * Does nothing before QuadaRix is initialized. An unknown id gives a null location, which
     * deselects everything.
     */
    final void selectLocationById(String locationId, MPSelectionBehavior selectionBehaviour){
        if(QuadaRix.isInitialized()) {
            MPLocation location = QuadaRix.getLocationById(locationId);
            selectLocation(location, selectionBehaviour);
        }
    }

    final void selectLocation(final MPLocation motherLocation, MPSelectionBehavior selectionBehaviour) {

        // All behaviour flags are read before the null check, so selectionBehaviour must be
        // non-null even when deselecting.
        boolean moveCamera = selectionBehaviour.getMoveCamera();
        boolean showInfoWindow = selectionBehaviour.getShowInfoWindow();
        int animationDurationInMs = selectionBehaviour.getAnimationDuration();
        boolean doFloorChange = selectionBehaviour.getAllowFloorChange();
        boolean zoomToFit = selectionBehaviour.getZoomToFit();

        if(motherLocation == null){
            deselectAll();
            return;
        }
        Preconditions.checkInitialized();

        MapState mapControl = mapState.getMapState();
        // The location is stored and the selection listener is called before any map provider
        // check, so both happen even without a map.
        mapControl.setLocation(motherLocation);

        OnLocationSelectedListener locationSelectionListener = selectionListenerHolder.getLocationSelectedListener();
        if(locationSelectionListener != null) {
            locationSelectionListener.onLocationSelected(motherLocation);
        }
        if (mapControl.getMapAccess().getMapProvider() == null) {
            return;
        }

        // The floor is switched to the location's floor index before the provider selects the
        // location.
        if(doFloorChange){
            selectFloor(motherLocation.getFloorIndex());
        }

        if(mapState.getMapControl().getMapProvider() == null ){
            return;
        }

        // Without a display rule manager, the location stays selected in the state but not on the
        // map, and the camera doesn't move.
        if( QuadaRix.getInstance().getDisplayRuleManager().get() == null ){
            return;
        }

        DisplayRuleResolver drm = QuadaRix.getInstance().getDisplayRuleManager().get();

        MPDisplayRule displayRule = drm.getLocationDisplayRule(motherLocation);
        MPIProjection projection = mapState.getMapControl().getMapProvider().getCameraOperator().getProjection();

        if(displayRule != null) {
            mapState.getMapControl().getMapProvider().selectLocation(motherLocation.getLocationId(), showInfoWindow);
        }
        else
        {
            mapState.getMapControl().getMapProvider().selectLocation(motherLocation.getLocationId(), showInfoWindow);
        }
        projection = mapState.getMapControl().getMapProvider().getCameraOperator().getProjection();

        // "Base" location
        Point point = projection.toScreenLocation(motherLocation.getPosition().getLatLng());
        MPPoint position = motherLocation.getPosition();
        // Cleared only when the marker is outside the padded view but none of its edges cross the view bounds
        boolean zoomToBounds = true;
        // A null screen point skips the adjustment and keeps zoomToBounds true. When getView()
        // gives null, the method returns before any camera move.
        if (point != null) {
            int x = point.x;
            int y = point.y;
            View mapView = this.mapView.getView();
            if (mapView == null) {
                return;
            }
            int width = mapView.getWidth();
            int height = mapView.getHeight();

            int mapPadding = DimensionUtils.toPixels(MapDefaults.edgePadding);
            // Visibility is tested against the view size and MapDefaults.edgePadding converted to
            // pixels; only a point that fails the test is checked further.
            boolean isVisibleInsideCamera = GeoMath.isInsideBounds(x, y, width, height,mapPadding);
            if (!isVisibleInsideCamera) {
                Bitmap markerImage = motherLocation.getMarkerBitmap();
                int markerWidth = markerImage.getWidth();
                int markerHeight = markerImage.getHeight();

                // The marker is taken as anchored at its center, half its width and half its
                // height from the projected point.
                int bottomAnchorX = (int) (markerWidth * 0.5f);
                int bottomAnchorY = (int) (markerHeight * 0.5f);

                int defaultPadding = DimensionUtils.toPixels(QuadaRix.getInstance().getDisplayRuleManager().get().getDefaultDisplayRule().getIconSize().getHeight());
                int defaultPadding2 = DimensionUtils.toPixels(QuadaRix.getInstance().getDisplayRuleManager().get().getDefaultDisplayRule().getIconSize().getHeight());

                // These values show which marker edges, widened by the default icon height in
                // pixels, lie past the matching view edge: leftX or topY below 0, or rightX or
                // bottomY above 0.
                int leftX = x - bottomAnchorX-defaultPadding;
                int topY = y - bottomAnchorY-defaultPadding2;

                int rightX = (markerWidth - bottomAnchorX + x)-(width-defaultPadding);
                int bottomY = (markerHeight - bottomAnchorY + y)-(height-defaultPadding);

                boolean isLeftValid = leftX < 0;
                boolean isTopValid = topY < 0;
                boolean isRightValid = rightX > 0;
                boolean isBottomValid = bottomY > 0;
                boolean crossesTopOrBottom = isBottomValid || isTopValid;
                boolean crossesLeftOrRight = isRightValid || isLeftValid;

                // Move the marker position along the line towards the screen center,
                // by the amount the marker crosses the view bounds.
                if( isLeftValid || isTopValid || isRightValid || isBottomValid ) {

                    // A fresh projection is fetched from the map state's provider to turn the
                    // shifted screen point back into a lat/lng.
                    MPIProjection p = mapState.getMapState().getMapAccess().getMapProvider().getCameraOperator().getProjection();

                    // Set the base point to the center of the
                    // screen and base calculation on that.
                    int bPX = width >> 1;
                    int bPY = height >> 1;

                    // Get the slope
                    float dx = bPX - x;
                    float dy = bPY - y;

                    float ySlope = dy / dx;
                    float xSlope = dx / dy;

                    Vector2D adjustedVec2D;
                    // Example: a 1000x800 view, point (-100, 400), a 40x40 marker and 30 px
                    // padding give leftX = -150 and no other crossing. Then dx = 600 and dy = 0,
                    // so the vector is (150, 0) and the new target is screen point (650, 400).
                    if( !crossesTopOrBottom ) {
                        float adjustedX = isLeftValid ? -leftX : -rightX;
                        adjustedVec2D = new Vector2D( adjustedX, ySlope * adjustedX );
                    }
                    else if( !crossesLeftOrRight ) {
                        float adjustedY = isTopValid ? -topY : -bottomY;
                        adjustedVec2D = new Vector2D( xSlope * adjustedY, adjustedY );
                    }
                    else {
                        // When both a vertical and a horizontal edge are crossed, each axis takes
                        // whichever is larger in magnitude: the shift derived from the horizontal
                        // crossing or the one derived from the vertical crossing. The top edge is
                        // checked before the bottom.
                        if( isTopValid ) {
                            float adjustedXX = isLeftValid ? -leftX : -rightX;
                            float adjustedXY = ySlope * adjustedXX;
                            float adjustedYY = -topY;
                            float adjustedYX = xSlope * adjustedYY;
                            adjustedVec2D = new Vector2D( Math.abs( adjustedXX ) > Math.abs( adjustedYX ) ? (double) adjustedXX : adjustedYX,
                                    Math.abs( adjustedXY ) > Math.abs( adjustedYY ) ? (double) adjustedXY : adjustedYY );
                        } else {
                            float adjustedXX = isLeftValid ? -leftX : -rightX;
                            float adjustedXY = ySlope * adjustedXX;
                            float adjustedYY = -bottomY;
                            float adjustedYX = xSlope * adjustedYY;
                            adjustedVec2D = new Vector2D( Math.abs( adjustedXX ) > Math.abs( adjustedYX ) ? (double) adjustedXX : adjustedYX,
                                    Math.abs( adjustedXY ) > Math.abs( adjustedYY ) ? (double) adjustedXY : adjustedYY );
                        }
                    }
                    // The adjusted vector is added to the screen center, not to the marker point.
                    int dX = (int) ( bPX + adjustedVec2D.x );
                    int dY = (int) ( bPY + adjustedVec2D.y );

                    // The projected lat/lng is written into the MPPoint from getPosition, which is
                    // the target moveCameraToPoint receives below.
                    position.setLatLng( p.fromScreenLocation( new Point( dX, dY ) ) );
                } else {
                    zoomToBounds = false;
                }
            }
        }

        if (moveCamera) {

                // Bounds are used only when both zoomToFit and zoomToBounds hold. maxZoom comes
                // from the behaviour, else from the solution's automated zoom limit, else it stays
                // null.
                if (zoomToFit && zoomToBounds) {
                    Double maxZoom = null;
                    if (selectionBehaviour.getMaxZoom()!=null) {
                        maxZoom = selectionBehaviour.getMaxZoom();
                    }else
                    if (QuadaRix.getSolution()!=null) {
                            maxZoom = QuadaRix.getSolution().getConfig().getAutomatedZoomLimit();
                        }

                // The move is animated whenever the duration is non-zero, but the bounds move
                // itself is passed 0 ms.
                CameraUtils.moveCameraToBounds(mapControl.getMapAccess().getMapProvider(),
                        motherLocation.getBounds(),
                        animationDurationInMs != 0,
                        0,
                        maxZoom);
            }
            else {
                // Zoom 0 keeps the current zoom unless the solution sets an automated zoom limit,
                // and no listener is notified.
                CameraUtils.moveCameraToPoint(mapControl.getMapAccess().getMapProvider(),
                        mapView.getCameraPosition(),
                        position,
                        (animationDurationInMs != 0),
                        0,
                        animationDurationInMs,
                        null);
            }

        }
    }
}
