package com.quadarix.core.models;

import android.view.View;

/**
 * Makes the info window shown over a selected marker.
 */
public interface IInfoWindowAdapter
{
    /**
     * @return the view to show for the marker, or null to show none
     */
    View getInfoWindow( MPIMarker marker );
}
