/*
 * The getters a display rule offers: a rule-wide visibility and zoom range, then label, icon,
 * polygon, extrusion, wall, 2D model, 3D model and badge values, all boxed so that null can stand
 * for unset.
 */
package com.quadarix.core;

/**
 * The values a display rule resolves for a location, each null when no level of the rule sets it,
 * and whether the rule is valid.
 */
interface IDisplayRule
{
    Boolean isVisible();

    Float getZoomFrom();

    Float getZoomTo();

    MPLabelType getLabelType();

    Integer getLabelMaxWidth();

    String getLabel();

    Integer getLabelStyleTextSize();

    Boolean isLabelVisible();

    String getIconUrl();

    Boolean isIconVisible();

    Boolean isPolygonVisible();

    String getPolygonFillColor();

    Float getPolygonFillOpacity();

    Float getPolygonLightnessFactor();

    String getPolygonStrokeColor();

    Float getPolygonStrokeWidth();

    Float getPolygonStrokeOpacity();

    /**
     * Polygon, extrusion, wall, both models and the badge each carry a zoomFrom/zoomTo pair of
     * their own besides the rule-wide pair.
     */
    Float getPolygonZoomFrom();

    Float getPolygonZoomTo();

    Boolean isExtrusionVisible();

    String getExtrusionColor();

    Float getExtrusionHeight();

    Float getExtrusionLightnessFactor();

    Float getExtrusionZoomFrom();

    Float getExtrusionZoomTo();

    Boolean isWallVisible();

    String getWallColor();

    Float getWallHeight();

    Float getWallLightnessFactor();

    Float getWallZoomFrom();

    Float getWallZoomTo();

    Boolean isModel2DVisible();

    String getModel2DModel();

    /**
     * The 2D model's bearing and sizes are Double, unlike the other numeric values, which are
     * Float or Integer.
     */
    Double getModel2DBearing();

    Double getModel2DHeightMeters();

    Double getModel2DWidthMeters();

    Float getModel2DZoomFrom();

    Float getModel2DZoomTo();

    Boolean isModel3DVisible();

    String getModel3DModel();

    Float getModel3DRotationX();

    Float getModel3DRotationY();

    Float getModel3DRotationZ();

    Float getModel3DZoomFrom();

    Float getModel3DZoomTo();

    Boolean isBadgeVisible();

    String getBadgeFillColor();

    MPBadgePosition getBadgePosition();

    Integer getBadgeRadius();

    Float getBadgeScale();

    String getBadgeStrokeColor();

    Float getBadgeStrokeWidth();

    Float getBadgeZoomFrom();

    Float getBadgeZoomTo();

    /**
     * The only primitive result here; its signature lets it throw IllegalStateException instead of
     * answering.
     */
    boolean isValid() throws IllegalStateException;
}
