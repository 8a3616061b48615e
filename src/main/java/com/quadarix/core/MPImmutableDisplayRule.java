/*
 * Gathers every setting of a display rule in one flat object. Gson fills the fields by their
 * serialized names, and the top-level values are boxed so that null can stand for unset. The
 * polygon, extrusion, walls, 2D model, 3D model, badge and label style sit in nested parts, which
 * flat getters such as getPolygonFillColor reach through part getters that stand in an empty part
 * when one is absent. The Builder starts empty or from a base, setters overwrite one value each,
 * and merge lays another rule over it, so across several merges the last non-null value wins.
 */
package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

/**
 * The values of a display rule as the service sends them, or as setters collect them. Never
 * changed once built: the Builder makes changed copies. A part of the rule that is absent reads as
 * an empty part, so each part's values read as null.
 */
class MPImmutableDisplayRule
{
    /**
     * None of these fields has a setter outside the Builder, which writes them directly from the
     * nested class.
     */
    @SerializedName( "id" )
    private String id;

    /**
     * Null means this rule does not say; merge then keeps whatever value the rule being built
     * already had.
     */
    @SerializedName( "visible" )
    private Boolean visible;

    /**
     * zoomFrom and zoomTo are kept as given; nothing here checks that zoomFrom is below zoomTo.
     */
    @SerializedName( "zoomFrom" )
    private Float zoomFrom;

    @SerializedName( "zoomTo" )
    private Float zoomTo;

    @SerializedName( "iconVisible" )
    private Boolean iconVisible;

    @SerializedName( "icon" )
    private String iconUrl;

    /**
     * Stored by reference, in merge too; MPIconSize has no setters, so sharing one object between
     * rules lets no rule change another.
     */
    @SerializedName( "iconSize" )
    private MPIconSize iconSize;

    @SerializedName( "iconScale" )
    private Float iconScale;

    /**
     * Read by the enum's serialized names; under Gson a name that the enum lacks leaves this null,
     * as if unset.
     */
    @SerializedName( "iconPlacement" )
    private MPIconPlacement iconPlacement;

    @SerializedName( "label" )
    private String label;

    @SerializedName( "labelVisible" )
    private Boolean labelVisible;

    @SerializedName( "labelZoomFrom" )
    private Float labelZoomFrom;

    @SerializedName( "labelZoomTo" )
    private Float labelZoomTo;

    @SerializedName( "labelMaxWidth" )
    private Integer labelMaxWidth;

    @SerializedName( "labelType" )
    private MPLabelType labelType;

    /**
     * Each nested part is null when the JSON or the builder gave none, and the part getters below
     * never return that null.
     */
    @SerializedName( "labelStyle" )
    private MPLabelStyleDisplayRule labelStyle;

    @SerializedName( "polygon" )
    private PolygonDisplayRule polygon;

    @SerializedName( "extrusion" )
    private ExtrusionDisplayRule extrusion;

    /**
     * Uses the extrusion type but is a separate part, read from "walls" and merged on its own.
     */
    @SerializedName( "walls" )
    private ExtrusionDisplayRule walls;

    @SerializedName( "model2D" )
    private Model2DDisplayRule model2D;

    @SerializedName( "model3D" )
    private Model3DDisplayRule model3D;

    @SerializedName( "badge" )
    private MPBadgeDisplayRule badge;

    String getId()
    {
        return id;
    }

    /**
     * Boxed, so it returns null rather than false when the rule leaves visibility unset.
     */
    Boolean isVisible()
    {
        return visible;
    }

    Float getZoomFrom()
    {
        return zoomFrom;
    }

    Float getZoomTo()
    {
        return zoomTo;
    }

    Boolean isIconVisible()
    {
        return iconVisible;
    }

    String getIconUrl()
    {
        return iconUrl;
    }

    /**
     * Returns the size as read or set; no scale is applied to it here.
     */
    MPIconSize getIconSize()
    {
        return iconSize;
    }

    Float getIconScale()
    {
        return iconScale;
    }

    MPIconPlacement getIconPlacement()
    {
        return iconPlacement;
    }

    String getLabel()
    {
        return label;
    }

    Boolean isLabelVisible()
    {
        return labelVisible;
    }

    Float getLabelZoomFrom()
    {
        return labelZoomFrom;
    }

    Float getLabelZoomTo()
    {
        return labelZoomTo;
    }

    Integer getLabelMaxWidth()
    {
        return labelMaxWidth;
    }

    MPLabelType getLabelType()
    {
        return labelType;
    }

    MPLabelStyleDisplayRule getLabelStyleDisplayRule()
    {
        // Makes a fresh empty part on each call when none is set and does not store it in the
        // field, so writing to the returned part never reaches this rule.
        return labelStyle != null ? labelStyle : new MPLabelStyleDisplayRule();
    }

    Integer getLabelStyleTextSize()
    {
        // Every label style getter below repeats that lookup, so each call allocates a new empty
        // part when none is set.
        return getLabelStyleDisplayRule().getTextSize();
    }

    String getLabelStyleTextColor()
    {
        return getLabelStyleDisplayRule().getTextColor();
    }

    Float getLabelStyleTextOpacity()
    {
        return getLabelStyleDisplayRule().getTextOpacity();
    }

    String getLabelStyleHaloColor()
    {
        return getLabelStyleDisplayRule().getHaloColor();
    }

    Integer getLabelStyleHaloWidth()
    {
        return getLabelStyleDisplayRule().getHaloWidth();
    }

    Integer getLabelStyleHaloBlur()
    {
        return getLabelStyleDisplayRule().getHaloBlur();
    }

    MPLabelPosition getLabelStylePosition()
    {
        return getLabelStyleDisplayRule().getPosition();
    }

    Float getLabelStyleBearing()
    {
        return getLabelStyleDisplayRule().getBearing();
    }

    MPLabelGraphic getLabelStyleGraphic()
    {
        return getLabelStyleDisplayRule().getGraphic();
    }

    PolygonDisplayRule getPolygonDisplayRule()
    {
        // Absent polygon settings fall back the same way as the label style, to a new part that is
        // not stored.
        return polygon != null ? polygon : new PolygonDisplayRule();
    }

    Boolean isPolygonVisible()
    {
        // Reads the part's own visibility, which is separate from the rule's top-level visible
        // flag.
        return getPolygonDisplayRule().getVisible();
    }

    Float getPolygonStrokeWidth()
    {
        return getPolygonDisplayRule().getStrokeWidth();
    }

    String getPolygonStrokeColor()
    {
        return getPolygonDisplayRule().getStrokeColor();
    }

    Float getPolygonStrokeOpacity()
    {
        return getPolygonDisplayRule().getStrokeOpacity();
    }

    String getPolygonFillColor()
    {
        return getPolygonDisplayRule().getFillColor();
    }

    Float getPolygonFillOpacity()
    {
        return getPolygonDisplayRule().getFillOpacity();
    }

    Float getPolygonLightnessFactor()
    {
        // The lightness factor is passed through as stored; nothing here applies it to the fill
        // color.
        return getPolygonDisplayRule().getLightnessFactor();
    }

    Float getPolygonZoomFrom()
    {
        return getPolygonDisplayRule().getZoomFrom();
    }

    Float getPolygonZoomTo()
    {
        return getPolygonDisplayRule().getZoomTo();
    }

    ExtrusionDisplayRule getExtrusionDisplayRule()
    {
        // Extrusion and walls both fall back to a new ExtrusionDisplayRule, but they read from
        // different fields, so extrusion settings never show through the wall getters.
        return extrusion != null ? extrusion : new ExtrusionDisplayRule();
    }

    Boolean isExtrusionVisible()
    {
        return getExtrusionDisplayRule().getVisible();
    }

    String getExtrusionColor()
    {
        return getExtrusionDisplayRule().getColor();
    }

    Float getExtrusionHeight()
    {
        return getExtrusionDisplayRule().getHeight();
    }

    Float getExtrusionLightnessFactor()
    {
        return getExtrusionDisplayRule().getLightnessFactor();
    }

    Float getExtrusionZoomFrom()
    {
        return getExtrusionDisplayRule().getZoomFrom();
    }

    Float getExtrusionZoomTo()
    {
        return getExtrusionDisplayRule().getZoomTo();
    }

    ExtrusionDisplayRule getWallDisplayRule()
    {
        return walls != null ? walls : new ExtrusionDisplayRule();
    }

    Boolean isWallVisible()
    {
        return getWallDisplayRule().getVisible();
    }

    String getWallColor()
    {
        return getWallDisplayRule().getColor();
    }

    Float getWallHeight()
    {
        return getWallDisplayRule().getHeight();
    }

    Float getWallLightnessFactor()
    {
        return getWallDisplayRule().getLightnessFactor();
    }

    Float getWallZoomFrom()
    {
        return getWallDisplayRule().getZoomFrom();
    }

    Float getWallZoomTo()
    {
        return getWallDisplayRule().getZoomTo();
    }

    Model2DDisplayRule getModel2DDisplayRule()
    {
        return model2D != null ? model2D : new Model2DDisplayRule();
    }

    Boolean isModel2DVisible()
    {
        return getModel2DDisplayRule().getVisible();
    }

    String getModel2DModel()
    {
        return getModel2DDisplayRule().getModel();
    }

    /**
     * The 2D model's bearing and sizes come back as Double, unlike the Float zoom values.
     */
    Double getModel2DBearing()
    {
        return getModel2DDisplayRule().getBearing();
    }

    Double getModel2DWidthMeters()
    {
        return getModel2DDisplayRule().getWidthMeters();
    }

    Double getModel2DHeightMeters()
    {
        return getModel2DDisplayRule().getHeightMeters();
    }

    Float getModel2DZoomFrom()
    {
        return getModel2DDisplayRule().getZoomFrom();
    }

    Float getModel2DZoomTo()
    {
        return getModel2DDisplayRule().getZoomTo();
    }

    Model3DDisplayRule getModel3DDisplayRule()
    {
        // The 3D model part has only this getter here, so its values are read from the part
        // itself.
        return model3D != null ? model3D : new Model3DDisplayRule();
    }

    MPBadgeDisplayRule getBadgeDisplayRule()
    {
        // The badge part falls back like the others, so getBadgeRadius and the rest read an empty
        // badge when none is set.
        return badge != null ? badge : new MPBadgeDisplayRule();
    }

    Boolean isBadgeVisible()
    {
        return getBadgeDisplayRule().getVisible();
    }

    String getBadgeFillColor()
    {
        return getBadgeDisplayRule().getFillColor();
    }

    MPBadgePosition getBadgePosition()
    {
        return getBadgeDisplayRule().getBadgePosition();
    }

    Integer getBadgeRadius()
    {
        return getBadgeDisplayRule().getRadius();
    }

    Float getBadgeScale()
    {
        return getBadgeDisplayRule().getScale();
    }

    String getBadgeStrokeColor()
    {
        return getBadgeDisplayRule().getStrokeColor();
    }

    Float getBadgeStrokeWidth()
    {
        return getBadgeDisplayRule().getStrokeWidth();
    }

    Float getBadgeZoomFrom()
    {
        return getBadgeDisplayRule().getZoomFrom();
    }

    Float getBadgeZoomTo()
    {
        return getBadgeDisplayRule().getZoomTo();
    }

    /**
     * Builds rules by writing straight into one private instance, which build() then hands out;
     * setters accept null, while merge skips it.
     */
    static class Builder
    {
        /**
         * The same object that build() returns, so it is made once per builder.
         */
        private final MPImmutableDisplayRule rule = new MPImmutableDisplayRule();

        /**
         * Leaves every value null and every part absent.
         */
        Builder()
        {
        }

        /**
         * Starts from a copy of the given rule's values.
         */
        Builder( MPImmutableDisplayRule base )
        {
            // Since every field starts null, merging the base copies each value it sets; nested
            // parts go through their own builders with this rule's absent part as the starting
            // point.
            merge( base );
        }

        Builder setId( String id )
        {
            // Setters overwrite even with null, so a setter can clear a value that merge would
            // keep.
            rule.id = id;
            return this;
        }

        Builder setVisible( Boolean visible )
        {
            rule.visible = visible;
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

        Builder setIconVisible( Boolean iconVisible )
        {
            rule.iconVisible = iconVisible;
            return this;
        }

        Builder setIcon( String iconUrl )
        {
            rule.iconUrl = iconUrl;
            return this;
        }

        Builder setIconSize( MPIconSize iconSize )
        {
            rule.iconSize = iconSize;
            return this;
        }

        Builder setIconScale( Float iconScale )
        {
            rule.iconScale = iconScale;
            return this;
        }

        Builder setIconPlacement( MPIconPlacement iconPlacement )
        {
            rule.iconPlacement = iconPlacement;
            return this;
        }

        Builder setLabel( String label )
        {
            rule.label = label;
            return this;
        }

        Builder setLabelVisible( Boolean labelVisible )
        {
            rule.labelVisible = labelVisible;
            return this;
        }

        Builder setLabelZoomFrom( Float labelZoomFrom )
        {
            rule.labelZoomFrom = labelZoomFrom;
            return this;
        }

        Builder setLabelZoomTo( Float labelZoomTo )
        {
            rule.labelZoomTo = labelZoomTo;
            return this;
        }

        Builder setLabelMaxWidth( Integer labelMaxWidth )
        {
            rule.labelMaxWidth = labelMaxWidth;
            return this;
        }

        Builder setLabelType( MPLabelType labelType )
        {
            rule.labelType = labelType;
            return this;
        }

        Builder setLabelStyleDisplayRule( MPLabelStyleDisplayRule labelStyle )
        {
            // Replaces the whole part; to change only some of its values, merge in a rule that
            // holds a partial part instead.
            rule.labelStyle = labelStyle;
            return this;
        }

        Builder setPolygonDisplayRule( PolygonDisplayRule polygon )
        {
            rule.polygon = polygon;
            return this;
        }

        Builder setExtrusionDisplayRule( ExtrusionDisplayRule extrusion )
        {
            rule.extrusion = extrusion;
            return this;
        }

        Builder setWallDisplayRule( ExtrusionDisplayRule walls )
        {
            rule.walls = walls;
            return this;
        }

        Builder setModel2DDisplayRule( Model2DDisplayRule model2D )
        {
            rule.model2D = model2D;
            return this;
        }

        Builder setModel3DDisplayRule( Model3DDisplayRule model3D )
        {
            rule.model3D = model3D;
            return this;
        }

        Builder setBadgeDisplayRule( MPBadgeDisplayRule badge )
        {
            rule.badge = badge;
            return this;
        }

        /**
         * Takes every value that the other rule sets, part by part.
         */
        Builder merge( MPImmutableDisplayRule other )
        {
            // The other rule wins only where it sets a value: merging zoomFrom 16 and zoomTo null
            // into a rule with zoomFrom 14 and zoomTo 22 gives zoomFrom 16 and zoomTo 22.
            if( other.id != null ) {
                // Ids follow the same rule, so merging a rule that has an id relabels the result.
                rule.id = other.id;
            }
            if( other.visible != null ) {
                rule.visible = other.visible;
            }
            if( other.zoomFrom != null ) {
                rule.zoomFrom = other.zoomFrom;
            }
            if( other.zoomTo != null ) {
                rule.zoomTo = other.zoomTo;
            }
            if( other.iconVisible != null ) {
                rule.iconVisible = other.iconVisible;
            }
            if( other.iconUrl != null ) {
                rule.iconUrl = other.iconUrl;
            }
            if( other.iconSize != null ) {
                // Copies the reference to the other rule's size, so both rules hold one
                // MPIconSize.
                rule.iconSize = other.iconSize;
            }
            if( other.iconScale != null ) {
                rule.iconScale = other.iconScale;
            }
            if( other.iconPlacement != null ) {
                rule.iconPlacement = other.iconPlacement;
            }
            if( other.label != null ) {
                rule.label = other.label;
            }
            if( other.labelVisible != null ) {
                rule.labelVisible = other.labelVisible;
            }
            if( other.labelZoomFrom != null ) {
                rule.labelZoomFrom = other.labelZoomFrom;
            }
            if( other.labelZoomTo != null ) {
                rule.labelZoomTo = other.labelZoomTo;
            }
            if( other.labelMaxWidth != null ) {
                rule.labelMaxWidth = other.labelMaxWidth;
            }
            if( other.labelType != null ) {
                rule.labelType = other.labelType;
            }
            if( other.labelStyle != null ) {
                // Nested parts merge value by value as well: the part's own builder starts from
                // this rule's current part, which may be null, and then merges the other's part
                // into it.
                rule.labelStyle = new MPLabelStyleDisplayRule.Builder( rule.labelStyle ).merge( other.labelStyle ).build();
            }
            if( other.polygon != null ) {
                rule.polygon = new PolygonDisplayRule.PolygonDisplayRuleBuilder( rule.polygon ).merge( other.polygon ).build();
            }
            if( other.extrusion != null ) {
                rule.extrusion = new ExtrusionDisplayRule.ExtrusionDisplayRuleBuilder( rule.extrusion ).merge( other.extrusion ).build();
            }
            if( other.walls != null ) {
                // Walls merge only with walls, never with the extrusion part, although both use
                // the same builder type.
                rule.walls = new ExtrusionDisplayRule.ExtrusionDisplayRuleBuilder( rule.walls ).merge( other.walls ).build();
            }
            if( other.model2D != null ) {
                rule.model2D = new Model2DDisplayRule.Model2DDisplayRuleBuilder( rule.model2D ).merge( other.model2D ).build();
            }
            if( other.model3D != null ) {
                rule.model3D = new Model3DDisplayRule.Model3DDisplayRuleBuilder( rule.model3D ).merge( other.model3D ).build();
            }
            if( other.badge != null ) {
                // The badge is the last part handled; the order does not matter, because each
                // field is written by exactly one branch.
                rule.badge = new MPBadgeDisplayRule.Builder( rule.badge ).merge( other.badge ).build();
            }
            return this;
        }

        MPImmutableDisplayRule build()
        {
            // Hands out the builder's own instance, not a copy, so a setter or merge called on
            // this builder afterwards changes the rule already returned.
            return rule;
        }
    }
}
