package com.quadarix.core;

import com.quadarix.core.models.MPCameraPosition;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

/**
 * A wrapper for a position indicator provider implementation.
 *
 * @see MPIPositionPresenter
 */
class PositionIndicator
{
    private MPIPositionPresenter positionPresenter;
    private MapHost mapHost;
    private MPPositionResultInterface lastPosition;

    /**
     * A wrapper for a position indicator provider implementation.
     * The presenter is taken from the map provider of the config.
     * @param anInstance The {@link MapHost} the indicator is shown on
     * @param config The {@link MPIMapConfig} holding the showUserPosition configuration
     * @see MPIPositionPresenter
     */
    PositionIndicator( MapHost anInstance, MPIMapConfig config) {
        this.mapHost = anInstance;
        this.positionPresenter = config.getMapProvider().getPositionPresenter();
        setShowUserPosition(config.getShowUserPosition());
    }

    /**
     * Updates the position state of the indicator.
     * @param positionResult The position result, or null to re-apply the last known position.
     */
    final void updatePosition( MPPositionResultInterface positionResult )
    {
        // After release() the host is null and updates are ignored.
        if (mapHost == null) {
            return;
        }
        MapState mapState = mapHost.getMapState();
        if (positionPresenter == null || mapState.getMapAccess().getMapProvider() == null) {
            return;
        }

        // A null result re-applies the last stored position; a non-null result replaces it.
        this.lastPosition = ( positionResult != null ) ? positionResult : this.lastPosition;
        if (lastPosition != null) {
            // A position without a floor is treated as being on floor 0
            int positionFloorIndex = lastPosition.hasFloor() ? lastPosition.getFloorIndex() : 0;
            // Passes 0.5f when the position's floor differs from the shown floor, 1.0f when it
            // matches.
            positionPresenter.update(lastPosition, mapState.isTrackingEnabled(), positionFloorIndex != mapState.getFloorIndex() ? 0.5f : 1.0f);
        } else {
            return;
        }

        // Following the camera and updating the display rule happen only for a fresh result, not
        // on refresh.
        boolean hasPosition = positionResult != null;
        if( mapState.isDragging() && hasPosition )
        {
            MPCameraPosition.Builder camera = new MPCameraPosition.Builder().setTarget( lastPosition.getPoint().getLatLng() );
            // When the map is not ready, zoom is clamped to 15..20 and bearing and tilt are kept,
            // e.g. 12 becomes 15, 22 becomes 20, 17 stays 17.
            if( !mapState.isReady() )
            {
                float currentZoom = mapState.getMapAccess().getZoom();
                boolean tooFar = currentZoom < 15;
                boolean tooClose = currentZoom > 20;
                boolean zoomOK = !tooFar && !tooClose;
                if ( !zoomOK )
                {
                    currentZoom = tooFar ? 15 : 20;
                }
                camera.setZoom( currentZoom )
                        .setBearing( mapState.getMapAccess().getBearing() )
                        .setTilt( mapState.getMapAccess().getTilt() );
            }
            else
            {
                // When ready, the camera uses a fixed zoom of 17 and tilt of 48. Bearing comes
                // from the position when it has one.
                camera.setZoom( 17 ).setTilt( 48 );
                if( positionResult.hasBearing() )
                {
                    camera.setBearing( positionResult.getBearing() );
                }
                else
                {
                    camera.setBearing( mapState.getMapAccess().getBearing() );
                }
            }
            mapState.getMapAccess().getMapProvider().getCameraOperator().animateCamera( camera.build(), 500, null );
        }

        if( hasPosition )
        {
            updateDisplayRule();
        }
    }

    /**
     * Re-assigns and updates the position result to the {@link MPIPositionPresenter}.
     */
    final void refreshPosition()
    {
        if( mapHost != null && mapHost.getContext() != null && mapHost.getMapState().getMapAccess().getMapProvider() != null )
        {
            // A null argument makes updatePosition re-apply the last known position on the UI
            // thread.
            TaskRunner.runOnUiThread(() -> updatePosition(null));
        }
    }

    /**
     * Updates the display rule for position indicator on the {@link MPIPositionPresenter} instance.
     */
    void updateDisplayRule()
    {
        // The manager is only weakly reachable. Nothing is updated once it is gone.
        Reference displayRuleManagerRef = QuadaRix.getInstance().getDisplayRuleManager();
        if ( displayRuleManagerRef.get() != null )
        {
            MPDisplayRule rule = ((DisplayRuleResolver) displayRuleManagerRef.get()).getSolutionDisplayRule(MPSolutionDisplayRule.POSITION_INDICATOR);
            if( positionPresenter != null )
            {
                positionPresenter.updateDisplayRule( rule );
            }
        }
    }

    private void setShowUserPosition(Boolean userPosition)
    {
        DisplayRuleResolver manager = QuadaRix.getInstance().getDisplayRuleManager().get();
        if( manager != null )
        {
            // A null setting is treated as false, which hides the indicator.
            manager.setVisible(new WeakReference<>(manager.getPositionIndicatorRule()), userPosition != null ? userPosition : false);
            updateDisplayRule();
        }
    }

    /**
     * Drops the references to the map host and the presenter.
     */
    void release() {
        this.mapHost = null;
        this.positionPresenter = null;
    }

}
