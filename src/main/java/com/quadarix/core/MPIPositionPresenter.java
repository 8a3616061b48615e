/*
 * Lets the map hand the user's position to whichever presenter draws it. update sets the position,
 * visibility and opacity in one call, while the other methods change one of these or the marker's
 * display rule, or tear the presenter down.
 */
package com.quadarix.core;

/**
 * Shows the user's position on a map.
 */
public interface MPIPositionPresenter
{
    /**
     * @param position the new position, or null to keep the one shown
     * @param visible  whether the position is shown
     * @param opacity  the marker's opacity, from 0 (transparent) to 1
     */
    void update( MPPositionResultInterface position, boolean visible, float opacity );

    void updateDisplayRule( MPDisplayRule displayRule );

    void setVisible( boolean visible );

    boolean isVisible();

    void setMarkerOpacity( float opacity );

    void destroy();
}
