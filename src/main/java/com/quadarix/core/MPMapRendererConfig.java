/*
 * Carries the settings of one render pass: camera projection, selection highlight, collision
 * handling, 2D and 3D feature switches, 3D scales and opacities, and the label font. The
 * constructor is private, so instances come only from the Builder, which writes each setting
 * straight into the config it holds.
 */
package com.quadarix.core;

import android.graphics.Typeface;

/**
 * What one render pass draws and how: taken from the solution's settings and the camera when the
 * pass is scheduled, and handed with the view models to the map provider.
 */
public class MPMapRendererConfig
{
    private MPIProjection projection;
    private MPDisplayRule selectionHighlightRule;
    /**
     * Unset fields keep these defaults: the default collision handling, scales and opacities of 1,
     * every switch off, and a null projection, rule and font.
     */
    private MPCollisionHandling collisionHandling = MPCollisionHandlingDefaults.DEFAULT;
    private boolean clusteringEnabled;
    private boolean clipLayerEnabled;
    private boolean floorPlanEnabled;
    private boolean wallsEnabled;
    private boolean extrusionsEnabled;
    private double labelScale3D = 1;
    private double scaleFactor3D = 1;
    private float wallOpacity = 1f;
    private float extrusionOpacity = 1f;
    private Typeface typeface;

    private MPMapRendererConfig()
    {
    }

    /**
     * @return the camera's projection, or null when the map had no camera
     */
    public MPIProjection getProjection()
    {
        return projection;
    }

    /**
     * @return the rule drawn on the selected location, or null
     */
    public MPDisplayRule getSelectionHighlightRule()
    {
        return selectionHighlightRule;
    }

    /**
     * Never null unless a caller passes null to setCollisionHandling, since the field starts at
     * the default.
     */
    public MPCollisionHandling getCollisionHandling()
    {
        return collisionHandling;
    }

    /**
     * @return whether overlapping markers of the same type are merged into clusters
     */
    public boolean isClusteringEnabled()
    {
        return clusteringEnabled;
    }

    /**
     * @return whether each venue in view gets a clip view maker, which clips the map's own models
     */
    public boolean isClipLayerEnabled()
    {
        return clipLayerEnabled;
    }

    /**
     * @return whether the floor plans (the 2D walls) of the buildings in view are drawn
     */
    public boolean isFloorPlanEnabled()
    {
        return floorPlanEnabled;
    }

    /**
     * @return whether the locations' 3D walls are drawn
     */
    public boolean isWallsEnabled()
    {
        return wallsEnabled;
    }

    /**
     * @return whether the locations' 3D extrusions are drawn
     */
    public boolean isExtrusionsEnabled()
    {
        return extrusionsEnabled;
    }

    /**
     * Starts at 1; the builder stores any scale as given, with no range check.
     */
    public double getLabelScale3D()
    {
        return labelScale3D;
    }

    public double getScaleFactor3D()
    {
        return scaleFactor3D;
    }

    public float getWallOpacity()
    {
        return wallOpacity;
    }

    public float getExtrusionOpacity()
    {
        return extrusionOpacity;
    }

    /**
     * @return the labels' font, or null for the map's own
     */
    public Typeface getTypeface()
    {
        return typeface;
    }

    public static class Builder
    {
        /**
         * The single config this builder fills; every setter writes into it and returns the
         * builder for chaining.
         */
        private final MPMapRendererConfig config = new MPMapRendererConfig();

        public Builder setProjection( MPIProjection projection )
        {
            config.projection = projection;
            return this;
        }

        public Builder setSelectionHighlightRule( MPDisplayRule rule )
        {
            config.selectionHighlightRule = rule;
            return this;
        }

        public Builder setCollisionHandling( MPCollisionHandling collisionHandling )
        {
            config.collisionHandling = collisionHandling;
            return this;
        }

        /**
         * @param enabled whether locations are clustered
         */
        public Builder setFeatureEnabled( boolean enabled )
        {
            // Sets only the clustering switch, which isClusteringEnabled reads back.
            config.clusteringEnabled = enabled;
            return this;
        }

        /**
         * @param enabled whether venues clip the map's own models
         */
        public Builder setOptionalFeatureEnabled( boolean enabled )
        {
            // Sets only the clip layer switch, which isClipLayerEnabled reads back.
            config.clipLayerEnabled = enabled;
            return this;
        }

        public Builder setLabelScale3D( double scale )
        {
            config.labelScale3D = scale;
            return this;
        }

        public Builder setScaleFactor3D( double scale )
        {
            config.scaleFactor3D = scale;
            return this;
        }

        /**
         * @param enabled whether floor plans are drawn
         */
        public Builder set2DWalls( boolean enabled )
        {
            // Writes the floor plan switch that isFloorPlanEnabled reads.
            config.floorPlanEnabled = enabled;
            return this;
        }

        public Builder set3DWalls( boolean enabled )
        {
            // The 3D walls and 3D extrusions switches are independent of each other and of the 2D
            // floor plan switch.
            config.wallsEnabled = enabled;
            return this;
        }

        public Builder set3DExtrusions( boolean enabled )
        {
            config.extrusionsEnabled = enabled;
            return this;
        }

        public Builder setTypeface( Typeface typeface )
        {
            config.typeface = typeface;
            return this;
        }

        public MPMapRendererConfig build()
        {
            // Returns the builder's own instance, not a copy: calling a setter afterwards changes
            // a config already handed out, and calling build twice gives the same object.
            return config;
        }
    }
}
