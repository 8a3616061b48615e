/*
 * Describes a badge as boxed values, where null means the rule does not set that value. The
 * Builder starts from a base rule, and merge lays further rules over it with each non-null value
 * winning, so a general rule can be refined by a more specific one. build returns the builder's
 * own object rather than a copy, so setters called after build still change that rule.
 */
package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

/**
 * How a display rule draws the badge on a location's icon.
 */
class MPBadgeDisplayRule
{
    /**
     * Boxed types let Gson leave absent JSON values null, which merge reads as unset.
     */
    @SerializedName( "visible" )
    private Boolean visible;

    @SerializedName( "radius" )
    private Integer radius;

    @SerializedName( "strokeWidth" )
    private Float strokeWidth;

    @SerializedName( "strokeColor" )
    private String strokeColor;

    @SerializedName( "fillColor" )
    private String fillColor;

    @SerializedName( "badgePosition" )
    private MPBadgePosition badgePosition;

    @SerializedName( "scale" )
    private Float scale;

    @SerializedName( "zoomFrom" )
    private Float zoomFrom;

    @SerializedName( "zoomTo" )
    private Float zoomTo;

    /**
     * Getters return null for any value that no merged rule set.
     */
    Boolean getVisible()
    {
        return visible;
    }

    Integer getRadius()
    {
        return radius;
    }

    Float getStrokeWidth()
    {
        return strokeWidth;
    }

    String getStrokeColor()
    {
        return strokeColor;
    }

    String getFillColor()
    {
        return fillColor;
    }

    MPBadgePosition getBadgePosition()
    {
        return badgePosition;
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

    static class Builder
    {
        /**
         * One object per builder, which build hands out, so every build call of one builder
         * returns the same rule.
         */
        private final MPBadgeDisplayRule rule = new MPBadgeDisplayRule();

        /**
         * Starts from a copy of the given rule's values, or from none when it is null.
         */
        Builder( MPBadgeDisplayRule base )
        {
            if( base != null ) {
                // Copies base's set values into a fresh rule, so later setters leave base
                // unchanged.
                merge( base );
            }
        }

        /**
         * Setters accept null, which clears a value even if base set it; merge never clears.
         */
        Builder setVisible( Boolean visible )
        {
            rule.visible = visible;
            return this;
        }

        Builder setRadius( Integer radius )
        {
            rule.radius = radius;
            return this;
        }

        Builder setStrokeWidth( Float strokeWidth )
        {
            rule.strokeWidth = strokeWidth;
            return this;
        }

        Builder setStrokeColor( String strokeColor )
        {
            rule.strokeColor = strokeColor;
            return this;
        }

        Builder setFillColor( String fillColor )
        {
            rule.fillColor = fillColor;
            return this;
        }

        Builder setBadgePosition( MPBadgePosition badgePosition )
        {
            rule.badgePosition = badgePosition;
            return this;
        }

        Builder setScale( Float scale )
        {
            rule.scale = scale;
            return this;
        }

        Builder setZoomFrom( Float zoomFrom )
        {
            rule.zoomFrom = zoomFrom;
            return this;
        }

        Builder setZoomTo( Float zoomTo )
        {
            rule.zoomTo = zoomTo;
            return this;
        }

        /**
         * Takes every value that the other rule sets.
         */
        Builder merge( MPBadgeDisplayRule other )
        {
            // other must not be null, since its fields are read directly. Example: a rule with
            // radius 10 and strokeColor "#FFFFFF", merged with one that sets only radius 8, ends
            // with radius 8 and the same stroke color.
            if( other.visible != null ) {
                rule.visible = other.visible;
            }
            if( other.radius != null ) {
                rule.radius = other.radius;
            }
            if( other.strokeWidth != null ) {
                rule.strokeWidth = other.strokeWidth;
            }
            if( other.strokeColor != null ) {
                rule.strokeColor = other.strokeColor;
            }
            if( other.fillColor != null ) {
                rule.fillColor = other.fillColor;
            }
            if( other.badgePosition != null ) {
                rule.badgePosition = other.badgePosition;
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

        MPBadgeDisplayRule build()
        {
            return rule;
        }
    }
}
