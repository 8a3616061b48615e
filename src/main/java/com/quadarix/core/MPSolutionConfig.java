/*
 * A Gson model of a solution's map settings. Its getters replace missing values with defaults:
 * MPCollisionHandlingDefaults.DEFAULT for collision handling, a new Settings3D, and 1.0 for each
 * 3D scale. Only automatedZoomLimit is passed through as null.
 */
package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

/**
 * The map settings of a solution:
 * <pre>
 * {"featureEnabled": false, "collisionHandling": "ALLOW_OVERLAP",
 *  "settings3D": {"scaleFactor": 1.0, "labelScale": 1.0}, "automatedZoomLimit": 21.0}
 * </pre>
 * Missing settings take their defaults: no feature, the renderer's collision handling, scale 1,
 * no zoom limit.
 */
public class MPSolutionConfig
{
    @SerializedName( "featureEnabled" )
    private boolean featureEnabled;

    @SerializedName( "collisionHandling" )
    private MPCollisionHandling collisionHandling;

    @SerializedName( "settings3D" )
    private Settings3D settings3D;

    @SerializedName( "automatedZoomLimit" )
    private Double automatedZoomLimit;

    public boolean isFeatureEnabled()
    {
        return featureEnabled;
    }

    public MPCollisionHandling getCollisionHandling()
    {
        return collisionHandling != null ? collisionHandling : MPCollisionHandlingDefaults.DEFAULT;
    }

    public Settings3D getSettings3D()
    {
        // When settings3D is absent, a new Settings3D is made on each call, and its own getters
        // then answer 1.0.
        return settings3D != null ? settings3D : new Settings3D();
    }

    /**
     * @return the highest zoom that the map zooms to by itself, or null for no limit
     */
    public Double getAutomatedZoomLimit()
    {
        return automatedZoomLimit;
    }

    /**
     * How 3D models and labels are scaled.
     */
    public static class Settings3D
    {
        @SerializedName( "scaleFactor" )
        private Double scaleFactor;

        @SerializedName( "labelScale" )
        private Double labelScale;

        public Double getScaleFactor()
        {
            // Each scale falls back on its own. For example, {"labelScale": 1.5} gives a scale
            // factor of 1.0 and a label scale of 1.5.
            return scaleFactor != null ? scaleFactor : 1.0;
        }

        public Double getLabelScale()
        {
            return labelScale != null ? labelScale : 1.0;
        }
    }
}
