/*
 * Holds a style of visible flag, color, height, zoom range and lightnessFactor, filled by Gson
 * from the keys named in the annotations. Every field is boxed, so a key missing from the JSON
 * stays null, which lets DarkStyleBuilder.merge layer a partial style over a complete one such as
 * defaults(). A caller typically seeds a builder from a base style, merges overrides into it and
 * calls build to get a new instance. DarkStyle itself has no setters.
 */
package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

/**
 * POJO holding the style properties "visible", "color", "height", "zoomFrom", "zoomTo" and "lightnessFactor".
 */
class DarkStyle {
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
     * Leaves every field null; defaults() starts from it, and Gson can use it when deserialising.
     */
    DarkStyle(){

    }

    DarkStyle(Boolean visible, String color, Float height, Float zoomFrom, Float zoomTo, Float lightnessFactor){
        this.visible = visible;
        this.color = color;
        this.height = height;
        this.zoomFrom = zoomFrom;
        this.zoomTo = zoomTo;
        this.lightnessFactor = lightnessFactor;
    }

    /**
     * Every field is set here, so a builder seeded from defaults() and then merged with a partial
     * style builds a style with no null field.
     */
    static DarkStyle defaults(){
        DarkStyle defaultStyle = new DarkStyle();
        defaultStyle.visible = true;
        defaultStyle.color = "#707a89";
        defaultStyle.height = 2.0f;
        defaultStyle.zoomFrom = 16.0f;
        defaultStyle.zoomTo = 999.0f;
        defaultStyle.lightnessFactor = 0.0f;
        return defaultStyle;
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
     * Mutable holder of the six style fields. Its setters return the builder for chaining, and
     * build() takes a snapshot of the current values.
     */
    static class DarkStyleBuilder{
        private Boolean visible;
        private String color;
        private Float height;
        private Float zoomFrom;
        private Float zoomTo;
        private Float lightnessFactor;

        /**
         * Copies every field from an existing style, nulls included; the argument must not be null
         * because its getters are called directly.
         */
        DarkStyleBuilder(DarkStyle darkStyle){
            this.visible = darkStyle.getVisible();
            this.color = darkStyle.getColor();
            this.height = darkStyle.getHeight();
            this.zoomFrom = darkStyle.getZoomFrom();
            this.zoomTo = darkStyle.getZoomTo();
            this.lightnessFactor = darkStyle.getLightnessFactor();
        }

        DarkStyleBuilder () {

        }

        DarkStyleBuilder setVisible(Boolean visible){
            this.visible = visible;
            return this;
        }

        DarkStyleBuilder setColor(String color){
            this.color = color;
             return this;
        }

        DarkStyleBuilder setHeight(Float height){
            this.height = height;
            return this;
        }

        DarkStyleBuilder setZoomFrom(Float zoomFrom){
            this.zoomFrom = zoomFrom;
            return this;
        }

        DarkStyleBuilder setZoomTo(Float zoomTo){
            this.zoomTo = zoomTo;
            return this;
        }

        DarkStyleBuilder setLightnessFactor(Float lightnessFactor){
            this.lightnessFactor = lightnessFactor;
            return this;
        }

        /**
         * Overwrites the values with the non-null values of the given style.
         */
        public void merge(DarkStyle other){
            // Only null fields in other are skipped, so a false visible or a height of 0 still
            // overrides; e.g. merging a style whose only non-null field is height 3.0 changes
            // height and keeps the other five values.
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
     * Each call creates a new DarkStyle, so setter calls made later do not change styles that were
     * already built.
     */
    DarkStyle build() {
            return new DarkStyle(visible,  color,  height,  zoomFrom, zoomTo, lightnessFactor);
        }
    }
}
