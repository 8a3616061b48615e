/*
 * Keeps route drawing apart from the map SDK. A caller passes a leg's points and styling to apply,
 * fits the view with moveCamera, updates numbered stops with setRouteStops and removes everything
 * with clear. Clicks on the start and end markers or on stops come back through the nested
 * listener, keyed by a marker id string or a stop number.
 */
package com.quadarix.core;

import java.util.List;

/**
 * Draws a route leg, its start, end and stop markers, and fits the camera to it.
 */
public interface MPIRouteRenderer
{
    /**
     * Told when a route marker or a numbered stop is clicked.
     */
    interface MPOnRouteMarkerClickedListener
    {
        /**
         * @param id "START_MARKER" or "END_MARKER"
         */
        void onRouteMarkerClicked( String id );

        void onStopClicked( int stop );
    }

    /**
     * Draws the points as a line: a background line of the primary color and width bgWidth under
     * a line of the secondary color and width fgWidth, animated when asked.
     */
    void apply( List<MPPoint> points, int primaryColor, int secondaryColor, int bgWidth, int fgWidth,
                boolean animated, boolean repeat, long animationDuration,
                MPStopModel startViewModel, MPStopModel endViewModel, List<MPStopModel> stopIcons );

    /**
     * Moves the camera to show the points, inside the given padding in pixels.
     */
    void moveCamera( List<MPPoint> points, boolean animate, int durationMs, float tilt,
                     MPCameraViewFitMode fitMode, int top, int bottom, int start, int end );

    void setRouteStops( List<MPStopModel> stops );

    void setOnRouteMarkerClickedListener( MPOnRouteMarkerClickedListener listener );

    /**
     * Removes the route and its markers.
     */
    void clear();
}
