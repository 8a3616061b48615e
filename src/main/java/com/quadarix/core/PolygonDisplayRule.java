/*
 * Holds one display rule's polygon settings, with Gson filling the nullable fields from JSON and
 * null meaning this rule does not set that value. The nested builder layers rules: its constructor
 * starts from a base, merge lays the set values of another rule over the held ones, and build
 * returns the held rule. Getters give back the boxed values unchanged, so every one of them may be
 * null and callers must check before unboxing.
 */
package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

/**
 * How a display rule draws a location's polygon.
 */
class PolygonDisplayRule
{
    /**
     * Boxed fields keep an absent JSON key as null, so merge can tell "not set" from an explicit
     * false or 0 and skip it; primitives would lose that difference.
     */
    @SerializedName( "visible" )
    private Boolean visible;

    @SerializedName( "strokeWidth" )
    private Float strokeWidth;

    /**
     * Colors are kept as strings and opacities as floats, exactly as read; no parsing or range
     * check happens here.
     */
    @SerializedName( "strokeColor" )
    private String strokeColor;

    @SerializedName( "strokeOpacity" )
    private Float strokeOpacity;

    @SerializedName( "fillColor" )
    private String fillColor;

    @SerializedName( "fillOpacity" )
    private Float fillOpacity;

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

    Float getStrokeWidth()
    {
        return strokeWidth;
    }

    String getStrokeColor()
    {
        return strokeColor;
    }

    Float getStrokeOpacity()
    {
        return strokeOpacity;
    }

    String getFillColor()
    {
        return fillColor;
    }

    Float getFillOpacity()
    {
        return fillOpacity;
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

    static class PolygonDisplayRuleBuilder
    {
        /**
         * The one rule this builder writes into; build hands out this same object every time, so
         * changes made after build show in rules already returned.
         */
        private final PolygonDisplayRule rule = new PolygonDisplayRule();

        /**
         * Starts from a copy of the given rule's values, or from none when it is null.
         */
        PolygonDisplayRuleBuilder( PolygonDisplayRule base )
        {
            // A null base leaves all fields null; merge is not called with it because merge reads
            // the other rule's fields with no null check.
            if( base != null ) {
                merge( base );
            }
        }

        /**
         * Setters store whatever they are given, including null, so they can clear a value that
         * merge would leave in place.
         */
        PolygonDisplayRuleBuilder setVisible( Boolean visible )
        {
            rule.visible = visible;
            return this;
        }

        PolygonDisplayRuleBuilder setStrokeWidth( Float strokeWidth )
        {
            rule.strokeWidth = strokeWidth;
            return this;
        }

        PolygonDisplayRuleBuilder setStrokeColor( String strokeColor )
        {
            rule.strokeColor = strokeColor;
            return this;
        }

        PolygonDisplayRuleBuilder setStrokeOpacity( Float strokeOpacity )
        {
            rule.strokeOpacity = strokeOpacity;
            return this;
        }

        PolygonDisplayRuleBuilder setFillColor( String fillColor )
        {
            rule.fillColor = fillColor;
            return this;
        }

        PolygonDisplayRuleBuilder setFillOpacity( Float fillOpacity )
        {
            rule.fillOpacity = fillOpacity;
            return this;
        }

        PolygonDisplayRuleBuilder setLightnessFactor( Float lightnessFactor )
        {
            rule.lightnessFactor = lightnessFactor;
            return this;
        }

        PolygonDisplayRuleBuilder setZoomFrom( Float zoomFrom )
        {
            rule.zoomFrom = zoomFrom;
            return this;
        }

        PolygonDisplayRuleBuilder setZoomTo( Float zoomTo )
        {
            rule.zoomTo = zoomTo;
            return this;
        }

        /**
         * Takes every value that the other rule sets.
         */
        PolygonDisplayRuleBuilder merge( PolygonDisplayRule other )
        {
            // Merging works per field, never per rule: with fillColor set and fillOpacity 0.5
            // held, a rule that sets only strokeWidth 2 leaves both fill values and adds the
            // stroke width.
            if( other.visible != null ) {
                rule.visible = other.visible;
            }
            if( other.strokeWidth != null ) {
                rule.strokeWidth = other.strokeWidth;
            }
            if( other.strokeColor != null ) {
                rule.strokeColor = other.strokeColor;
            }
            if( other.strokeOpacity != null ) {
                rule.strokeOpacity = other.strokeOpacity;
            }
            if( other.fillColor != null ) {
                rule.fillColor = other.fillColor;
            }
            if( other.fillOpacity != null ) {
                rule.fillOpacity = other.fillOpacity;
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
            // Returning the builder lets merges chain, so across several rules the last non-null
            // value of each field wins.
            return this;
        }

        PolygonDisplayRule build()
        {
            return rule;
        }
    }
}
