/*
 * Holds the light style variant: visible flag, color, height, zoom range and lightnessFactor,
 * filled by Gson from the annotated keys. Boxed fields let a missing JSON key stay null, and
 * LightStyleBuilder.merge relies on this to override only the values that are present. Styles are
 * built by seeding a builder from a base style such as defaults(), merging overrides and calling
 * build, because LightStyle has no setters of its own.
 */
package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

/**
 * POJO holding the style properties "visible", "color", "height", "zoomFrom", "zoomTo" and "lightnessFactor".
 */
class LightStyle {
    @SerializedName("visible")
    private Boolean visible;
    @SerializedName("color")
    private String color;
    @SerializedName("height")
    private Float height;
    @SerializedName("zoomFrom")
    private Float zoomFrom;
    @SerializedName("zoomTo")
    private Float zoomTo;
    @SerializedName("lightnessFactor")
    private Float lightnessFactor;


    /**
     * Sets all six fields, so merging any parsed style over a builder seeded from defaults()
     * leaves no field null; it differs from DarkStyle.defaults() in color and height.
     */
    static LightStyle defaults(){
        LightStyle defaultStyle = new LightStyle();
        defaultStyle.visible = true;
        defaultStyle.color = "#aeb9cb";
        defaultStyle.height = 2.25f;
        defaultStyle.zoomFrom = 16.0f;
        defaultStyle.zoomTo = 999.0f;
        defaultStyle.lightnessFactor = 0.0f;
        return defaultStyle;
    }

    /**
     * All fields start null; defaults() builds on it, and Gson can use it for deserialisation.
     */
    LightStyle(){

    }

    /**
     * Stores the given values as they are, nulls included; only build() calls it in this code.
     */
    LightStyle(Boolean visible, String color, Float height, Float zoomFrom, Float zoomTo, Float lightnessFactor){
        this.visible = visible;
        this.color = color;
        this.height = height;
        this.zoomFrom = zoomFrom;
        this.zoomTo = zoomTo;
        this.lightnessFactor = lightnessFactor;
    }

    String getColor() {
        return color;
    }

    Float getHeight() {
        return height;
    }

    Float getLightnessFactor(){
        return lightnessFactor;
    }

    Float getZoomFrom(){
        return zoomFrom;
    }

    Float getZoomTo(){
        return zoomTo;
    }

    Boolean getVisible(){
        return visible;
    }

    /**
     * Builder to create a LightStyle instance.
     */
    static class LightStyleBuilder{
        /**
         * These fields mirror LightStyle's and stay null until they are seeded, set or merged.
         */
        private Boolean visible;
        private String color;
        private Float height;
        private Float zoomFrom;
        private Float zoomTo;
        private Float lightnessFactor;

        /**
         * Copies all six values from lightStyle, nulls included; passing null throws
         * NullPointerException.
         */
        LightStyleBuilder (LightStyle lightStyle){
            this.visible = lightStyle.getVisible();
            this.color = lightStyle.getColor();
            this.height = lightStyle.getHeight();
            this.zoomFrom = lightStyle.getZoomFrom();
            this.zoomTo = lightStyle.getZoomTo();
            this.lightnessFactor = lightStyle.getLightnessFactor();
        }

        LightStyleBuilder () {

        }

        LightStyleBuilder setVisible(Boolean visible){
            this.visible = visible;
            return this;
        }

        LightStyleBuilder setColor(String color){
            this.color = color;
            return this;
        }

        LightStyleBuilder setHeight(Float height){
            this.height = height;
            return this;
        }

        LightStyleBuilder setZoomFrom(Float zoomFrom){
            this.zoomFrom = zoomFrom;
            return this;
        }

        LightStyleBuilder setZoomTo(Float zoomTo){
            this.zoomTo = zoomTo;
            return this;
        }

        LightStyleBuilder setLightnessFactor(Float lightnessFactor){
            this.lightnessFactor = lightnessFactor;
            return this;
        }

        /**
         * Overwrites the values with the non-null values of the given style.
         */
        public void merge(LightStyle other){
            // Only null fields in other are skipped, so values like false or 0.0 still win; e.g.
            // merging a style with only color set replaces color and keeps the other five.
            if (other.getVisible() != null){
                this.visible = other.getVisible();
            }

            if (other.getColor() != null){
                this.color = other.getColor();
            }

            if (other.getHeight() != null){
                this.height = other.getHeight();
            }

            if (other.getZoomFrom() != null){
                this.zoomFrom = other.getZoomFrom();
            }

            if (other.getZoomTo() != null){
                this.zoomTo = other.getZoomTo();
            }

            if (other.getLightnessFactor() != null){
                this.lightnessFactor = other.getLightnessFactor();
            }
        }

        /**
         * Returns a new LightStyle on each call, so later changes to the builder do not reach
         * instances already built.
         */
        LightStyle build() {
            return new LightStyle(visible, color, height, zoomFrom, zoomTo, lightnessFactor);
        }
    }
}
