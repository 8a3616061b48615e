/*
 * Holds a display rule's label text style as read from JSON, with every value nullable so that an
 * unset value can be told apart from a set one. The Builder starts from an optional base rule and
 * layers other rules over it with merge, where only non-null values overwrite, so the latest merge
 * wins; setters overwrite outright, even with null.
 */
package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

/**
 * The style of a display rule's label text.
 */
class MPLabelStyleDisplayRule
{
    @SerializedName( "textSize" )
    private Integer textSize;

    @SerializedName( "textColor" )
    private String textColor;

    @SerializedName( "textOpacity" )
    private Float textOpacity;

    @SerializedName( "haloColor" )
    private String haloColor;

    @SerializedName( "haloWidth" )
    private Integer haloWidth;

    @SerializedName( "haloBlur" )
    private Integer haloBlur;

    @SerializedName( "position" )
    private MPLabelPosition position;

    @SerializedName( "bearing" )
    private Float bearing;

    @SerializedName( "graphic" )
    private MPLabelGraphic graphic;

    Integer getTextSize()
    {
        return textSize;
    }

    String getTextColor()
    {
        return textColor;
    }

    Float getTextOpacity()
    {
        return textOpacity;
    }

    String getHaloColor()
    {
        return haloColor;
    }

    Integer getHaloWidth()
    {
        return haloWidth;
    }

    Integer getHaloBlur()
    {
        return haloBlur;
    }

    MPLabelPosition getPosition()
    {
        return position;
    }

    Float getBearing()
    {
        return bearing;
    }

    MPLabelGraphic getGraphic()
    {
        return graphic;
    }

    static class Builder
    {
        /**
         * The one instance this builder fills; build returns it itself rather than a copy, so
         * setters or merges called after build still change the built rule.
         */
        private final MPLabelStyleDisplayRule rule = new MPLabelStyleDisplayRule();

        /**
         * Starts from a copy of the given rule's values, or from none when it is null.
         */
        Builder( MPLabelStyleDisplayRule base )
        {
            if( base != null ) {
                // Copying through merge takes only the base's non-null values, which on an empty
                // rule is the same as copying them all; the graphic is shared by reference, not
                // cloned.
                merge( base );
            }
        }

        Builder setTextSize( Integer textSize )
        {
            // Unlike merge, a setter stores null too, which clears the value.
            rule.textSize = textSize;
            return this;
        }

        Builder setTextColor( String textColor )
        {
            rule.textColor = textColor;
            return this;
        }

        Builder setTextOpacity( Float textOpacity )
        {
            rule.textOpacity = textOpacity;
            return this;
        }

        Builder setHaloColor( String haloColor )
        {
            rule.haloColor = haloColor;
            return this;
        }

        Builder setHaloWidth( Integer haloWidth )
        {
            rule.haloWidth = haloWidth;
            return this;
        }

        Builder setHaloBlur( Integer haloBlur )
        {
            rule.haloBlur = haloBlur;
            return this;
        }

        Builder setPosition( MPLabelPosition position )
        {
            rule.position = position;
            return this;
        }

        Builder setBearing( Float bearing )
        {
            rule.bearing = bearing;
            return this;
        }

        Builder setGraphic( MPLabelGraphic graphic )
        {
            rule.graphic = graphic;
            return this;
        }

        /**
         * Takes every value that the other rule sets.
         */
        Builder merge( MPLabelStyleDisplayRule other )
        {
            // other must not be null; the constructor checks for that, merge does not. Example:
            // the rule holds textSize 12 and a textColor; merging one with textSize 14 and no
            // textColor leaves 14 and the old color, since null never clears a value here.
            if( other.textSize != null ) {
                rule.textSize = other.textSize;
            }
            if( other.textColor != null ) {
                rule.textColor = other.textColor;
            }
            if( other.textOpacity != null ) {
                rule.textOpacity = other.textOpacity;
            }
            if( other.haloColor != null ) {
                rule.haloColor = other.haloColor;
            }
            if( other.haloWidth != null ) {
                rule.haloWidth = other.haloWidth;
            }
            if( other.haloBlur != null ) {
                rule.haloBlur = other.haloBlur;
            }
            if( other.position != null ) {
                rule.position = other.position;
            }
            if( other.bearing != null ) {
                rule.bearing = other.bearing;
            }
            if( other.graphic != null ) {
                rule.graphic = other.graphic;
            }
            return this;
        }

        MPLabelStyleDisplayRule build()
        {
            return rule;
        }
    }
}
