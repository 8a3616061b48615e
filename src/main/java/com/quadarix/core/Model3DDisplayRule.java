/*
 * Holds one display rule's 3D-model settings, which Gson reads from JSON into nullable fields
 * where null stands for "not set by this rule". The builder combines rules in layers: its
 * constructor copies a base, each merge overlays only the values another rule sets, and build
 * returns what has accumulated. The getters expose the boxed values unchanged, so any of them may
 * be null.
 */
package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

/**
 * How a display rule draws a location's 3D model.
 */
class Model3DDisplayRule
{
    /**
     * Boxed types keep an absent JSON key as null, which is what lets merge leave the held value
     * alone; with primitives an unset key would read as false or 0 and overwrite it.
     */
    @SerializedName( "visible" )
    private Boolean visible;

    @SerializedName( "model" )
    private String model;

    /**
     * Rotations and scale pass through as given; nothing here limits their range or fills in a
     * default when they are null.
     */
    @SerializedName( "rotationX" )
    private Float rotationX;

    @SerializedName( "rotationY" )
    private Float rotationY;

    @SerializedName( "rotationZ" )
    private Float rotationZ;

    @SerializedName( "scale" )
    private Float scale;

    @SerializedName( "zoomFrom" )
    private Float zoomFrom;

    @SerializedName( "zoomTo" )
    private Float zoomTo;

    Boolean getVisible()
    {
        return visible;
    }

    String getModel()
    {
        return model;
    }

    Float getRotationX()
    {
        return rotationX;
    }

    Float getRotationY()
    {
        return rotationY;
    }

    Float getRotationZ()
    {
        return rotationZ;
    }

    Float getScale()
    {
        return scale;
    }

    Float getZoomFrom()
    {
        return zoomFrom;
    }

    Float getZoomTo()
    {
        return zoomTo;
    }

    static class Model3DDisplayRuleBuilder
    {
        /**
         * The single rule object behind this builder; every build call returns it, so later setter
         * or merge calls still change rules returned earlier.
         */
        private final Model3DDisplayRule rule = new Model3DDisplayRule();

        /**
         * Starts from a copy of the given rule's values, or from none when it is null.
         */
        Model3DDisplayRuleBuilder( Model3DDisplayRule base )
        {
            // With a null base every field stays null; merge cannot take null because it reads the
            // other rule's fields directly.
            if( base != null ) {
                merge( base );
            }
        }

        /**
         * Unlike merge, a setter writes null as well, which clears that value.
         */
        Model3DDisplayRuleBuilder setVisible( Boolean visible )
        {
            rule.visible = visible;
            return this;
        }

        Model3DDisplayRuleBuilder setModel( String model )
        {
            rule.model = model;
            return this;
        }

        Model3DDisplayRuleBuilder setRotationX( Float rotationX )
        {
            rule.rotationX = rotationX;
            return this;
        }

        Model3DDisplayRuleBuilder setRotationY( Float rotationY )
        {
            rule.rotationY = rotationY;
            return this;
        }

        Model3DDisplayRuleBuilder setRotationZ( Float rotationZ )
        {
            rule.rotationZ = rotationZ;
            return this;
        }

        Model3DDisplayRuleBuilder setScale( Float scale )
        {
            rule.scale = scale;
            return this;
        }

        Model3DDisplayRuleBuilder setZoomFrom( Float zoomFrom )
        {
            rule.zoomFrom = zoomFrom;
            return this;
        }

        Model3DDisplayRuleBuilder setZoomTo( Float zoomTo )
        {
            rule.zoomTo = zoomTo;
            return this;
        }

        /**
         * Takes every value that the other rule sets.
         */
        Model3DDisplayRuleBuilder merge( Model3DDisplayRule other )
        {
            // Each set value of the other rule replaces the held one: with rotationZ 45 held and
            // another rule giving a null rotationZ but a scale of 1.5, the result keeps 45 and has
            // a scale of 1.5.
            if( other.visible != null ) {
                rule.visible = other.visible;
            }
            if( other.model != null ) {
                rule.model = other.model;
            }
            if( other.rotationX != null ) {
                rule.rotationX = other.rotationX;
            }
            if( other.rotationY != null ) {
                rule.rotationY = other.rotationY;
            }
            if( other.rotationZ != null ) {
                rule.rotationZ = other.rotationZ;
            }
            if( other.scale != null ) {
                rule.scale = other.scale;
            }
            if( other.zoomFrom != null ) {
                rule.zoomFrom = other.zoomFrom;
            }
            if( other.zoomTo != null ) {
                rule.zoomTo = other.zoomTo;
            }
            return this;
        }

        Model3DDisplayRule build()
        {
            return rule;
        }
    }
}
