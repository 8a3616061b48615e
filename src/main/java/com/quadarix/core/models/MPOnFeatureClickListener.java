/*
 * Shared by the ground overlay, extrusion and 3D model click setters of MPIMapProvider.
 */
package com.quadarix.core.models;

/**
 * Told when a map feature (a ground overlay, an extrusion or a 3D model) is clicked, by the id of
 * the location it belongs to.
 */
public interface MPOnFeatureClickListener
{
    void onFeatureClicked( String locationId );
}
