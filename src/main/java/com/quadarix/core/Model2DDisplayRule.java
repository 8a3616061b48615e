/*
 * Holds one display rule's 2D-model settings as boxed fields that Gson fills from JSON, where null
 * means the rule leaves that setting unset. The nested builder layers rules: it starts from a
 * base, merge copies only the set values of another rule over it, and build hands back the result.
 * Getters return the raw boxed values, so callers must handle null for every one of them.
 */
package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

/**
 * How a display rule draws a location's 2D model: an image laid flat on the map, sized in meters.
 */
class Model2DDisplayRule
{
    /**
     * Every field is boxed so that a key absent from the JSON stays null and merge can skip it; a
     * primitive would default to false or 0, and that could not be told apart from an explicit
     * false or 0.
     */
    @SerializedName( "visible" )
    private Boolean visible;

    @SerializedName( "model" )
    private String model;

    @SerializedName( "bearing" )
    private Double bearing;

    @SerializedName( "widthMeters" )
    private Double widthMeters;

    @SerializedName( "heightMeters" )
    private Double heightMeters;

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

    Double getBearing()
    {
        return bearing;
    }

    Double getWidthMeters()
    {
        return widthMeters;
    }

    Double getHeightMeters()
    {
        return heightMeters;
    }

    Float getZoomFrom()
    {
        return zoomFrom;
    }

    Float getZoomTo()
    {
        return zoomTo;
    }

    static class Model2DDisplayRuleBuilder
    {
        /**
         * The one rule this builder fills; build returns this same object each time, so setters
         * called after build change a rule already handed out.
         */
        private final Model2DDisplayRule rule = new Model2DDisplayRule();

        /**
         * Starts from a copy of the given rule's values, or from none when it is null.
         */
        Model2DDisplayRuleBuilder( Model2DDisplayRule base )
        {
            // A null base leaves every field null; merge is skipped here because it reads the
            // other rule's fields without a null check.
            if( base != null ) {
                merge( base );
            }
        }

        /**
         * Setters assign as given, so passing null clears a value, which merge alone never does.
         */
        Model2DDisplayRuleBuilder setVisible( Boolean visible )
        {
            rule.visible = visible;
            return this;
        }

        Model2DDisplayRuleBuilder setModel( String model )
        {
            rule.model = model;
            return this;
        }

        Model2DDisplayRuleBuilder setBearing( Double bearing )
        {
            rule.bearing = bearing;
            return this;
        }

        Model2DDisplayRuleBuilder setWidthMeters( Double widthMeters )
        {
            rule.widthMeters = widthMeters;
            return this;
        }

        Model2DDisplayRuleBuilder setHeightMeters( Double heightMeters )
        {
            rule.heightMeters = heightMeters;
            return this;
        }

        Model2DDisplayRuleBuilder setZoomFrom( Float zoomFrom )
        {
            rule.zoomFrom = zoomFrom;
            return this;
        }

        Model2DDisplayRuleBuilder setZoomTo( Float zoomTo )
        {
            rule.zoomTo = zoomTo;
            return this;
        }

        /**
         * Takes every value that the other rule sets.
         */
        Model2DDisplayRuleBuilder merge( Model2DDisplayRule other )
        {
            // Only non-null values win: with a bearing of 90 held and another rule giving a null
            // bearing and widthMeters 2, the result keeps 90 and takes 2.
            if( other.visible != null ) {
                rule.visible = other.visible;
            }
            if( other.model != null ) {
                rule.model = other.model;
            }
            if( other.bearing != null ) {
                rule.bearing = other.bearing;
            }
            if( other.widthMeters != null ) {
                rule.widthMeters = other.widthMeters;
            }
            if( other.heightMeters != null ) {
                rule.heightMeters = other.heightMeters;
            }
            if( other.zoomFrom != null ) {
                rule.zoomFrom = other.zoomFrom;
            }
            if( other.zoomTo != null ) {
                rule.zoomTo = other.zoomTo;
            }
            return this;
        }

        Model2DDisplayRule build()
        {
            return rule;
        }
    }
}
