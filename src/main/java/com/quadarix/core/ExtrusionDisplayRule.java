/*
 * Gson reads a rule's extrusion values into these fields, each boxed so that null means the JSON
 * left it out. The builder layers rules on one another: it starts from a base rule's set values,
 * then merge overlays the set values of later rules, and each setter overwrites one value, null
 * included. build hands back the very object the builder has been filling, not a copy.
 */
package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

/**
 * How a display rule draws a location's 3D extrusion. Walls take the same values: see
 * WallDisplayRule.
 */
class ExtrusionDisplayRule
{
    @SerializedName( "visible" )
    private Boolean visible;

    @SerializedName( "color" )
    private String color;

    @SerializedName( "height" )
    private Float height;

    @SerializedName( "lightnessFactor" )
    private Float lightnessFactor;

    @SerializedName( "zoomFrom" )
    private Float zoomFrom;

    @SerializedName( "zoomTo" )
    private Float zoomTo;

    Boolean getVisible()
    {
        return visible;
    }

    String getColor()
    {
        return color;
    }

    Float getHeight()
    {
        return height;
    }

    Float getLightnessFactor()
    {
        return lightnessFactor;
    }

    Float getZoomFrom()
    {
        return zoomFrom;
    }

    Float getZoomTo()
    {
        return zoomTo;
    }

    static class ExtrusionDisplayRuleBuilder
    {
        private final ExtrusionDisplayRule rule = new ExtrusionDisplayRule();

        /**
         * Starts from a copy of the given rule's values, or from none when it is null.
         */
        ExtrusionDisplayRuleBuilder( ExtrusionDisplayRule base )
        {
            // A null base is accepted only here; merge reads the fields of other directly and so
            // needs a non-null rule.
            if( base != null ) {
                merge( base );
            }
        }

        ExtrusionDisplayRuleBuilder setVisible( Boolean visible )
        {
            // Unlike merge, a setter copies null too, so it can clear a value that a base or a
            // merge supplied.
            rule.visible = visible;
            return this;
        }

        ExtrusionDisplayRuleBuilder setColor( String color )
        {
            rule.color = color;
            return this;
        }

        ExtrusionDisplayRuleBuilder setHeight( Float height )
        {
            rule.height = height;
            return this;
        }

        ExtrusionDisplayRuleBuilder setLightnessFactor( Float lightnessFactor )
        {
            rule.lightnessFactor = lightnessFactor;
            return this;
        }

        ExtrusionDisplayRuleBuilder setZoomFrom( Float zoomFrom )
        {
            rule.zoomFrom = zoomFrom;
            return this;
        }

        ExtrusionDisplayRuleBuilder setZoomTo( Float zoomTo )
        {
            rule.zoomTo = zoomTo;
            return this;
        }

        /**
         * Takes every value that the other rule sets.
         */
        ExtrusionDisplayRuleBuilder merge( ExtrusionDisplayRule other )
        {
            // Only set values overlay. Merging a rule with color "#FF0000" and no height into a
            // builder holding "#00FF00" and height 3 leaves color "#FF0000" and height 3, because
            // the null height is skipped.
            if( other.visible != null ) {
                rule.visible = other.visible;
            }
            if( other.color != null ) {
                rule.color = other.color;
            }
            if( other.height != null ) {
                rule.height = other.height;
            }
            if( other.lightnessFactor != null ) {
                rule.lightnessFactor = other.lightnessFactor;
            }
            if( other.zoomFrom != null ) {
                rule.zoomFrom = other.zoomFrom;
            }
            if( other.zoomTo != null ) {
                rule.zoomTo = other.zoomTo;
            }
            return this;
        }

        ExtrusionDisplayRule build()
        {
            // Returns the builder's own rule, so a setter or merge called after build still
            // changes the rule already handed out.
            return rule;
        }
    }
}
