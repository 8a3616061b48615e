/*
 * A value object that tells the selection code whether and how to move the camera, open the info
 * window and change floor for a selected location. Every flag defaults to true, the animation to
 * 500 ms and the zoom cap to none. A behavior built with no setters therefore moves, animates,
 * fits and may change floor. Only the Builder creates one, and it writes straight into a single
 * instance.
 */
package com.quadarix.core;

/**
 * What happens when a location is selected: whether the camera moves to it, and how.
 */
public class MPSelectionBehavior
{
    private boolean moveCamera = true;
    private boolean showInfoWindow = true;
    /**
     * Camera animation in milliseconds; 500 unless set.
     */
    private int animationDuration = 500;
    private boolean allowFloorChange = true;
    private boolean zoomToFit = true;
    /**
     * Boxed so that "not set" (null) can be told apart from any number.
     */
    private Double maxZoom;

    private MPSelectionBehavior()
    {
    }

    /**
     * @return whether the camera moves to the location
     */
    public boolean getMoveCamera()
    {
        return moveCamera;
    }

    public boolean getShowInfoWindow()
    {
        return showInfoWindow;
    }

    /**
     * @return the camera's animation in milliseconds; 0 moves it at once
     */
    public int getAnimationDuration()
    {
        return animationDuration;
    }

    /**
     * @return whether the map shows the location's floor
     */
    public boolean getAllowFloorChange()
    {
        return allowFloorChange;
    }

    /**
     * @return whether the camera fits the location's bounds rather than centring on it
     */
    public boolean getZoomToFit()
    {
        return zoomToFit;
    }

    /**
     * @return the largest zoom the camera fits the location at, or null for the solution's limit
     */
    public Double getMaxZoom()
    {
        return maxZoom;
    }

    public static class Builder
    {
        /**
         * The builder edits this one instance directly. So build returns the same object each
         * time, and setter calls after build change a behavior already handed out.
         */
        private final MPSelectionBehavior behavior = new MPSelectionBehavior();

        public Builder setMoveCamera( boolean moveCamera )
        {
            behavior.moveCamera = moveCamera;
            return this;
        }

        public Builder setShowInfoWindow( boolean showInfoWindow )
        {
            behavior.showInfoWindow = showInfoWindow;
            return this;
        }

        public Builder setAnimationDuration( int animationDuration )
        {
            behavior.animationDuration = animationDuration;
            return this;
        }

        public Builder setAllowFloorChange( boolean allowFloorChange )
        {
            behavior.allowFloorChange = allowFloorChange;
            return this;
        }

        public Builder setZoomToFit( boolean zoomToFit )
        {
            behavior.zoomToFit = zoomToFit;
            return this;
        }

        public Builder setMaxZoom( Double maxZoom )
        {
            behavior.maxZoom = maxZoom;
            return this;
        }

        public MPSelectionBehavior build()
        {
            return behavior;
        }
    }
}
