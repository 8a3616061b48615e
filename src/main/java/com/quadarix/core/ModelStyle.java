package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

/**
 * <p>
 * Model Styles define the appearance of 3D models on the map.
 * Use a combination of the below fields to show a 3D model at a suitable rotation.
 * <p>
 * The Creation of a new {@link ModelStyle}, that must have some initial field values is done using the
 * {@link ModelStyle.Builder} class object.
 * </p>
 */
class ModelStyle
{
    /**
     * Boxed types let null mean "not set". Gson leaves fields absent from the JSON as null, and
     * mergeFrom skips nulls instead of overwriting.
     */
    @SerializedName("visible"   )   private  Boolean        visible;
    @SerializedName("zoomFrom"  )   private  Float          zoomFrom;
    @SerializedName("zoomTo"    )   private  Float          zoomTo;
    @SerializedName("model"     )   private  String         model;
    @SerializedName("rotationX" )   private  Float          rotationX;
    @SerializedName("rotationY" )   private  Float          rotationY;
    @SerializedName("rotationZ" )   private  Float          rotationZ;
    @SerializedName("scale"     )   private  Float          scale;


    //---------------------------------------------------------------------------------------------
    // CONSTRUCTORS
    //---------------------------------------------------------------------------------------------

    ModelStyle()
    {
    }

    //---------------------------------------------------------------------------------------------
    // Builder CLASS
    //---------------------------------------------------------------------------------------------

    /**
     * The Creation of a new {@link ModelStyle}, that must have some initial field values is done using the
     * {@link ModelStyle.Builder} class object.
     * When a new model Style has been completed the builder will create the style.
     *
     */
    static class Builder
    {
         private Boolean         visible;
         private Float           zoomFrom;
         private Float           zoomTo;
         private String          model;
         private Float           rotationX;
         private Float           rotationY;
         private Float           rotationZ;
         private Float           scale;


        /**
         * Default constructor for the ModelStyle {@link Builder} class.
         */
        Builder(){}


        /**
         *   Supply default values to a new {@link Builder} object.
         * @param ms {@link ModelStyle} whose values are copied into the {@link Builder}.
         */
        Builder( ModelStyle ms )
        {
            // Copies every field including nulls; ms must not be null.
            this.visible   = ms.getVisible();
            this.zoomFrom  = ms.getZoomFrom();
            this.zoomTo    = ms.getZoomTo();
            this.model     = ms.getModel();
            this.rotationX = ms.getRotationX();
            this.rotationY = ms.getRotationY();
            this.rotationZ = ms.getRotationZ();
            this.scale     = ms.getScale();
        }


        //-----------------------------------------------------------------------------------------
        // Builder SETTERS
        //-----------------------------------------------------------------------------------------


        Builder setVisible(Boolean visible) {
            this.visible = visible;
            return this;
        }

        /**
         * Set the zoom level from which the style applies.
         * @param zoomFrom The value to compare with camera zoom level.
         * @return This {@link Builder}.
         */
        Builder setZoomFrom(Float zoomFrom) {
            this.zoomFrom = zoomFrom;
            return this;
        }

        /**
         * Set the zoom level up to which the style applies.
         * @param zoomTo The value to compare with camera zoom level.
         * @return This {@link Builder}.
         */
        Builder setZoomTo(Float zoomTo) {
            this.zoomTo = zoomTo;
            return this;
        }

        /**
         * Set the model
         *
         * @param model The model
         * @return This {@link Builder}.
         */
        Builder setModel(String model) {
            this.model = model;
            return this;
        }

        /**
         * Set the rotation in degrees about the X -axis of the model
         *
         * @param rotX Rotation in degrees relative to the X -axis
         * @return This {@link Builder}.
         */
        Builder setRotationX(Float rotX) {
            this.rotationX = rotX;
            return this;
        }

        /**
         * Set the rotation in degrees about the Y -axis of the model
         *
         * @param rotY Rotation in degrees relative to the Y -axis
         * @return This {@link Builder}.
         */
        Builder setRotationY(Float rotY) {
            this.rotationY = rotY;
            return this;
        }

        /**<p>Set the rotation in degrees about the Z -axis of the model<br>
         *
         * @param rotZ Rotation in degrees relative to the Z -axis
         * @return This {@link Builder}.
         */
        Builder setRotationZ(Float rotZ) {
            this.rotationZ = rotZ;
            return this;
        }

        /**
         * <p>Set the Scale of the model
         *
         * @param scale The scaling of the model.
         * @return This {@link Builder}.
         */
        public Builder setScale(Float scale) {
            this.scale = scale;
            return this;
        }



        /**
         *   Merging a Builder object with a new {@link ModelStyle} merges a new Style into the current {@link Builder}
         *   This will make the current Builder get its style properties updated with the values from the supplied {@link ModelStyle}
         *   if any ModelStyle property value is null, it will not be overwritten in the current builder.
         * @param ms The {@link ModelStyle} to merge with the {@link Builder}.
         */
        public void mergeFrom( ModelStyle ms )
        {
            // Later merges win field by field, but a merge can never clear a value back to null.
            // Example: a builder with zoomFrom 16 and zoomTo 22, merged with zoomFrom null and
            // zoomTo 20, ends with zoomFrom 16 and zoomTo 20.
            if( ms.getVisible() != null )
            {
                this.visible = ms.getVisible();
            }
            if( ms.getZoomFrom() != null )
            {
                this.zoomFrom = ms.getZoomFrom();
            }
            if( ms.getZoomTo() != null )
            {
                this.zoomTo = ms.getZoomTo();
            }
            if( ms.getModel() != null )
            {
                this.model = ms.getModel();
            }
            if( ms.getRotationX() != null )
            {
                this.rotationX = ms.getRotationX();
            }
            if( ms.getRotationY() != null )
            {
                this.rotationY = ms.getRotationY();
            }
            if( ms.getRotationZ() != null )
            {
                this.rotationZ = ms.getRotationZ();
            }
            if( ms.getScale() != null )
            {
                this.scale = ms.getScale();
            }
        }


        /**
         *   Preform the actual building of a ModelStyle from the assigned properties set with the {@link ModelStyle.Builder} methods.
         * @return Return a new ModelStyle created using the {@link ModelStyle.Builder}.
         */
        public ModelStyle build()
        {
            // Each call makes a new ModelStyle from the current values, so the builder can be
            // reused. No field is validated or defaulted here.
            return new ModelStyle( visible, zoomFrom, zoomTo, model, rotationX, rotationY, rotationZ, scale);
        }


    }

    //---------------------------------------------------------------------------------------------
    // getters/setter
    //---------------------------------------------------------------------------------------------

    Float getZoomTo()
    {
        // Every getter may return null for a field that was never set. Unboxing such a value into
        // float or boolean throws NullPointerException.
        return zoomTo;
    }

    Float getZoomFrom()
    {
        return zoomFrom;
    }

    Boolean getVisible()
    {
        return visible;
    }

    Float getRotationX() {return rotationX;}

    Float getRotationY() {return rotationY;}

    Float getRotationZ() {return rotationZ;}

    Float getScale() {return scale;}

    String getModel() {return model;}


    /**
     * Every field is set, so merging a partial style over this one yields a style with no null
     * fields. Model and scale come from DisplayHolder.ScaleDefaults.
     */
    static ModelStyle createDefault()
    {
        ModelStyle modelStyle   = new ModelStyle();
        modelStyle.visible      = true;
        modelStyle.zoomFrom     = 16f;
        modelStyle.zoomTo       = 999f;
        modelStyle.model        = DisplayHolder.ScaleDefaults.text;
        modelStyle.rotationX    = 0f;
        modelStyle.rotationY    = 0f;
        modelStyle.rotationZ    = 0f;
        modelStyle.scale        = DisplayHolder.ScaleDefaults.scale;

        return modelStyle;
    }



    //---------------------------------------------------------------------------------------------
    // ModelStyle Constructor
    //---------------------------------------------------------------------------------------------

    ModelStyle( Boolean visible, Float zoomFrom, Float zoomTo, String model,
                Float rotationX, Float rotationY, Float rotationZ, Float scale)
    {
        // Stores values as given with no checks; a zoomFrom greater than zoomTo is accepted.
        this.visible    =   visible;
        this.zoomFrom   =   zoomFrom;
        this.zoomTo     =   zoomTo;
        this.model      =   model;
        this.rotationX  =   rotationX;
        this.rotationY  =   rotationY;
        this.rotationZ  =   rotationZ;
        this.scale      =   scale;
    }
}
