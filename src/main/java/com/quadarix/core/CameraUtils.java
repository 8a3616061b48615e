/*
 * Moves or animates a map provider's camera either to a single point or to a set of lat/lng
 * bounds. Point moves keep the current tilt and bearing. Their zoom is the solution's automated
 * zoom limit, else the caller's zoom, else the current zoom. Bounds moves first clamp the bounds
 * against a maximum zoom using the map view's pixel size. A listener gets FINISHED at once after a
 * jump without animation; for an animated move it is handed to the camera operator.
 */
package com.quadarix.core;

import com.quadarix.core.models.MPCameraEvent;
import com.quadarix.core.models.MPCameraEventListener;
import com.quadarix.core.models.MPCameraPosition;
import com.quadarix.core.models.MPIMapProvider;
import com.quadarix.core.models.MPLatLngBounds;

abstract class CameraUtils {

    static void moveCameraToPoint(MPIMapProvider map,
                            MPCameraPosition currentPosition,
                            MPPoint point,
                            boolean animate,
                            float zoom,
                            int durationMS,
                            MPCameraEventListener cameraEventListener) {

        // A null map, current position or point makes this a no-op, and the listener is then not
        // called.
        if(map == null || currentPosition == null || point == null) return;

        // A configured automated zoom limit replaces the zoom argument. With no limit, a zoom of 0
        // or less keeps the current zoom: for example, zoom 0 with a current zoom of 17 stays at
        // 17.
        if (QuadaRix.getSolution()!=null && QuadaRix.getSolution().getConfig().getAutomatedZoomLimit() != null)
            zoom = QuadaRix.getSolution().getConfig().getAutomatedZoomLimit().floatValue();

        MPCameraPosition pos = new MPCameraPosition.Builder()
                .setTarget(point.getLatLng())
                .setZoom(zoom > 0 ? zoom : currentPosition.getZoom())
                .setTilt(currentPosition.getTilt())
                .setBearing(currentPosition.getBearing())
                .build();

        if (animate) {
            // A duration of 0 selects the overload that takes no duration.
            if(durationMS == 0) {
                map.getCameraOperator().animateCamera(pos, cameraEventListener);
            } else {
                map.getCameraOperator().animateCamera(pos, durationMS, cameraEventListener);
            }

        } else {
            map.getCameraOperator().moveCamera(pos);
            if (cameraEventListener != null) {
                cameraEventListener.onCameraEvent(MPCameraEvent.FINISHED);
            }
        }
    }


    /** Moves camera to fit the given bounds, limited by maxZoom.
     */
    static void moveCameraToBounds(MPIMapProvider map, MPLatLngBounds _latlngBounds, boolean animate, int milliseconds, Double maxZoom) {
        if(map == null|| _latlngBounds == null) return;

            int mapHeight = map.getCameraOperator().getMapViewHeight(),
                    mapWidth = map.getCameraOperator().getMapViewWidth();

            // The clamp is given the view's pixel height and width along with maxZoom, and its
            // result replaces the caller's bounds for the move.
            MPLatLngBounds bounds = GeoMath.clampBoundsToZoom(_latlngBounds,maxZoom,mapHeight,mapWidth);

            if (animate) {
                map.getCameraOperator().animateCamera(bounds, milliseconds);

            }
            else {
                // The duration is passed to moveCamera even when not animating.
                map.getCameraOperator().moveCamera(bounds, milliseconds);
            }

        }

    static void moveCameraToBoundsCenter(MPIMapProvider map,
                                         MPLatLngBounds latLngBounds,
                                         int durationOff,
                                         boolean animateOff,
                                         int durationOn,
                                         boolean setBounds,
                                         Double maxZoom,
                                         MPCameraEventListener listener) {

        // Whether a listener was given decides which overload runs and whether FINISHED is sent
        // after a jump.
        boolean mapTarget = (listener != null);

        // Unlike the two methods above, map and latLngBounds are used without a null check, so
        // callers must pass both.
        if (setBounds) {
            int mapHeight = map.getCameraOperator().getMapViewHeight(),
                    mapWidth = map.getCameraOperator().getMapViewWidth();

            MPLatLngBounds bounds= GeoMath.clampBoundsToZoom(latLngBounds,maxZoom,mapHeight,mapWidth);

            if (animateOff) {
                // With durationOn at 0, the single-duration overloads run with durationOff as the
                // duration. A non-zero durationOn selects the overload that takes both durations
                // and always passes the listener.
                if (durationOn == 0 && !mapTarget) {
                    map.getCameraOperator().animateCamera(bounds, durationOff);
                } else if (durationOn == 0) {
                    map.getCameraOperator().animateCamera(bounds, durationOff,listener);
                } else {
                    map.getCameraOperator().animateCamera(bounds, durationOn, durationOff, listener);
                }
            } else {
                map.getCameraOperator().moveCamera(bounds, durationOff);
                if (mapTarget) {
                    listener.onCameraEvent(MPCameraEvent.FINISHED);
                }
            }
        } else {
            // Without setBounds only the bounds' center is targeted and durationOff is unused;
            // durationOn is passed only when it is non-zero.
            if (animateOff) {

                if (durationOn == 0 && !mapTarget) {
                    map.getCameraOperator().animateCamera(latLngBounds.getCenter());
                } else if (durationOn == 0) {
                    map.getCameraOperator().animateCamera(latLngBounds.getCenter(),listener);
                } else {
                    map.getCameraOperator().animateCamera(latLngBounds.getCenter(), durationOn, listener);
                }

            } else {
                map.getCameraOperator().moveCamera(latLngBounds.getCenter());
                if (mapTarget) {
                    listener.onCameraEvent(MPCameraEvent.FINISHED);
                }
            }
        }
    }
}
