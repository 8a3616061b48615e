/*
 * Callback interface with a single method, so a lambda can implement it.
 */
package com.quadarix.core.models;

/**
 * Told when the map is clicked, with the clicked point (null when it is not known).
 */
public interface IOnMapClickListener
{
    void onMapClick( MPLatLng latLng );
}
