/*
 * Describes what a map backend must offer for the SDK to draw on it. It covers services for
 * camera, position, routes, distances and directions, and the drawing of view models and tile
 * overlays. It also covers selection, styling and padding, and has a setter for each kind of click
 * or camera event. Each listener type it takes is a single-method interface, so lambdas fit.
 */
package com.quadarix.core.models;

import android.view.View;

import com.quadarix.core.MPDirectionsServiceExternalInterface;
import com.quadarix.core.MPDistanceMatrixServiceInterface;
import com.quadarix.core.MPFeatureType;
import com.quadarix.core.MPIPositionPresenter;
import com.quadarix.core.MPIRouteRenderer;
import com.quadarix.core.MPMapRendererConfig;
import com.quadarix.core.MPReadyListener;
import com.quadarix.core.MPViewMaker;

import java.util.List;

/**
 * A map that the SDK draws on: its camera, the rendering of the locations' view models, the
 * user's position, routes and the map's click and camera events.
 */
public interface MPIMapProvider
{
    String getProviderName();

    MPICameraOperator getCameraOperator();

    MPIPositionPresenter getPositionPresenter();

    /**
     * @return a new route renderer on this map
     */
    MPIRouteRenderer getRouteRenderer();

    MPDistanceMatrixServiceInterface getDistanceMatrixService();

    MPDirectionsServiceExternalInterface getDirectionsService();

    /**
     * Returns an MPITileOverlay handle through which the added overlay is shown, hidden, has its
     * cache cleared or is removed.
     */
    MPITileOverlay addTileOverlay( MPTileOverlayOptions tileOverlayOptions );

    /**
     * Draws the given view models, replacing those drawn before, and then tells the listener.
     */
    void setViewModels( List<MPViewMaker> views, MPMapRendererConfig config, MPReadyListener readyListener );

    /**
     * Takes the location id, the same id that MPIMarker.getId reports for a location's marker.
     */
    void selectLocation( String locationId, boolean showInfoWindow );

    void deselectLocation();

    /**
     * Hides the given kinds of features; null shows all of them.
     */
    void setHiddenFeatures( List<MPFeatureType> types );

    List<MPFeatureType> getHiddenFeatures();

    /**
     * @return the map's largest zoom level, 0 when it has none
     */
    float getMaxZoomLevel();

    void setPadding( int left, int top, int right, int bottom );

    /**
     * @return true when the style is applied
     */
    boolean setMapStyle( MPMapStyleOptions mapStyleOptions );

    void setInfoWindowAdapter( IInfoWindowAdapter adapter );

    void setOnMapClickListener( IOnMapClickListener onMapClickListener );

    /**
     * The marker listener returns a boolean that consumes the click; the feature listeners below
     * get only the location id.
     */
    void setOnMarkerClickListener( MPOnMarkerClickListener onMarkerClickListener );

    void setOnGroundoverlayClickListener( MPOnFeatureClickListener groundoverlayClickListener );

    void setOnExtrusionClickListener( MPOnFeatureClickListener extrusionClickListener );

    void setOnModel3DClickListener( MPOnFeatureClickListener model3DClickListener );

    /**
     * Clicks and closes of the info window share the MPOnInfoWindowClickListener type.
     */
    void setOnInfoWindowClickListener( MPOnInfoWindowClickListener infoWindowClickListener );

    void setOnInfoWindowCloseListener( MPOnInfoWindowClickListener infoWindowCloseListener );

    void setOnCameraEventListener( MPCameraEventListener cameraEventListener );

    void clear();

    void destroyMap( View view );
}
