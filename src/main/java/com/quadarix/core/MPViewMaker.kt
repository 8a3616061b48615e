/*
 * Wraps one location together with its display rule, the current zoom and the camera bearing, and
 * exposes the read-only values a map renderer needs to draw its markers, labels, polygons, walls,
 * extrusions and 2D/3D models. Nearly every property is recomputed on each access from the display
 * rule, usually gated by a visibility check at the stored zoom. To get results for a different
 * zoom or bearing, a caller has to build a new instance. Image values are resolved through the
 * shared IconCache singleton. Equality and hashing use only the location id.
 */
package com.quadarix.core

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Paint
import java.util.regex.Matcher
import kotlin.math.abs

/**
 * Builds styled representations of [MPLocation]s.
 */
open class MPViewMaker(private val location: MPLocation,
                       private val displayRule: MPDisplayRule,
                       private val zoom: Float,
                       private val cameraBearing: Float,
                       private val eGeometry: MPDerivedGeometry? = null,
                       private val wGeometry: MPDerivedGeometry? = null,
                       val isSelected: Boolean = false
) {
    /**
     * Fixes the extra parameters to no extrusion geometry, no wall geometry and not selected.
     */
    constructor(location: MPLocation, displayRule: MPDisplayRule, zoom: Float, cameraBearing: Float) :
            this(location, displayRule, zoom, cameraBearing, null, null, false)

    /**
     * Anchors the label on the side opposite its position: a label placed LEFT of the point is
     * anchored at its right edge, so the text grows leftwards. Null falls back to "center".
     */
    private fun labelPositionToAnchor(labelStylePosition : MPLabelPosition? ) : String {
        return when (labelStylePosition) {
            MPLabelPosition.LEFT -> "right"
            MPLabelPosition.TOP -> "bottom"
            MPLabelPosition.BOTTOM -> "top"
            MPLabelPosition.RIGHT -> "left"
            else -> "center"
        }
    }

    /**
     * Calculate the label offset in em's
     * @return offset values in em's
     */
    fun calcLabelOffset(
        image: Bitmap?,
        labelSize: Double,
        iconPlacement: MPIconPlacement,
        labelPosition: MPLabelPosition
    ): List<Double> {
        // With no icon there is nothing to shift the label around.
        if (image == null) {
            return listOf(0.0, 0.0)
        }

        // Icon padding
        val LABEL_PADDING = 10f

        // Calculate label size
        val paint = Paint()
        paint.textSize = labelSize.toFloat()
        // Density converts bitmap pixels into dp before they are turned into em units.
        val ctm = Resources.getSystem().displayMetrics.density
        val lineHeight = paint.fontMetrics.descent - paint.fontMetrics.ascent

        // The gap is half the icon plus padding, expressed in ems. Horizontal values are divided
        // by the rule's label text size, and vertical ones by the ascent-to-descent line height.
        // Example: a 96 px wide icon at density 2 with text size 16 gives (96/2/2 + 10)/16 =
        // 2.125.
        val automaticOffsetHorz = (image.width / ctm / 2f + LABEL_PADDING).toDouble() / labelTextSize
        val automaticOffsetVert = (image.height / ctm / 2f + LABEL_PADDING).toDouble() / lineHeight
        // Half-icon shifts, which the placement below then signs or zeroes. For the icon above
        // this is 96/2/2/16 = 1.5.
        var lblSizeHorz = (image.width / ctm / 2f).toDouble() / labelTextSize
        var lblSizeVert = image.height.toDouble() / ctm / 2 / lineHeight

        // Shift the label by half the icon size, depending on where the icon is placed
        when (iconPlacement) {
            // An icon placed RIGHT keeps a positive horizontal shift and no vertical shift.
            MPIconPlacement.RIGHT -> {
                lblSizeVert = 0.0
            }
            // An icon placed LEFT shifts the label the other way horizontally.
            MPIconPlacement.LEFT -> {
                lblSizeHorz = -lblSizeHorz
                lblSizeVert = 0.0
            }
            // An icon placed ABOVE gives a negative vertical shift, the same sign that TOP uses
            // below.
            MPIconPlacement.ABOVE -> {
                lblSizeVert = -lblSizeVert
                lblSizeHorz = 0.0
            }
            MPIconPlacement.BELOW -> {
                lblSizeHorz = 0.0
            }
            else -> {
                lblSizeVert = 0.0
                lblSizeHorz = 0.0
            }
        }

        // The result is the automatic gap toward the label side plus the placement shift. Example:
        // icon RIGHT and label LEFT gives [-2.125 + 1.5, 0] = [-0.625, 0].
        return when (labelPosition) {
            MPLabelPosition.LEFT -> listOf(
                -automaticOffsetHorz + lblSizeHorz,
                lblSizeVert
            )
            MPLabelPosition.TOP -> listOf(
                lblSizeHorz,
                -automaticOffsetVert + lblSizeVert
            )
            MPLabelPosition.BOTTOM -> listOf(
                lblSizeHorz,
                automaticOffsetVert + lblSizeVert
            )
            MPLabelPosition.RIGHT -> listOf(
                automaticOffsetHorz + lblSizeHorz,
                lblSizeVert
            )
        }

    }

    /**
     * Two makers for the same location id are equal even when their rules, zoom or selection
     * differ.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        // Two view makers are equal when they represent the same location id
        return when (other) {
            is MPViewMaker -> this.id == other.id
            else -> false
        }
    }

    /**
     * Kept consistent with equals by hashing only the id.
     */
    override fun hashCode(): Int {
        return id.hashCode()
    }

    val anchor : MPPoint?
        get() = this.location.properties?.anchor

    open val geometry : MPGeometry?
        get() { return location.geometry }

    val displayRuleName : String
        get() { return displayRule.id }

     /**
      * Null when no extrusion geometry was supplied.
      */
     val extrusionGeometry : MPGeometry? get() {
        return eGeometry?.geometry
    }

    /**
     * The rule's extrusion color with the lightness factor applied by ColorUtil.
     */
    val extrusionColor : String?
        get() { return ColorUtil.adjustLightness(displayRule.extrusionLightnessFactor, displayRule.extrusionColor) }

    val extrusionHeight : Double?
        get() { return if (displayRule.extrusionHeight == null) { null } else { displayRule.extrusionHeight!!.toDouble() }}

    val graphicContent : IntArray?
        get() { return displayRule.labelStyleGraphic?.content }

    /**
     * Null when the label is hidden at this zoom or no label image key resolves. Otherwise the
     * image comes from the icon cache.
     */
    val graphicImage : Bitmap?
        get() { return if (!displayRule.isLabelVisibleAtZoom(zoom) || graphicImageId == null) { null } else {  IconCache.getInstance().getCachedIcon(graphicImageId!!).icon } }

    val graphicImageId : String?
        get() {
        return if(!displayRule.isLabelVisibleAtZoom(zoom)) {
            null
        } else {
            displayRule.resolveLabelImageKey()
        }
    }

    val labelGraphic : MPLabelGraphic? get() = displayRule.labelStyleGraphic

    val graphicStretchX : Array<IntArray>? get() {
        return displayRule.labelStyleGraphic?.stretchX
    }
    val graphicStretchY : Array<IntArray>? get() {
        return displayRule.labelStyleGraphic?.stretchY
    }

    /**
     * An empty key means there is no 2D model.
     */
    open val has2DModel : Boolean
        get() { return (model2DImageId != "" && displayRule.isModel2DVisibleAtZoom(zoom)) }

    open val has3DModel : Boolean
        get() {
            return displayRule.model3DModel != null && displayRule.isModel3DVisibleAtZoom(zoom)
        }

    val hasCollision : Boolean
        get() {
            // True only when the location's selectionState equals CollisionType.NONE.
            return location.selectionState == CollisionType.NONE
        }

    open val hasMarker : Boolean
        get()  { return displayRule.isIconVisible == true || displayRule.isLabelVisible == true || displayRule.isBadgeVisible == true }

    open val hasPolygon : Boolean
        get() { return displayRule.isPolygonVisible == true }

    open val iconId : String
        get() {
            val bitmap: Bitmap? = location.iconBitmap

            // The location's own icon result is used unless the icon is hidden at this zoom, the
            // badge is visible and a bitmap exists. Only in that case is the bitmap cached and its
            // cache id returned.
            return if (displayRule.isIconVisibleAtZoom(zoom) || !displayRule.isBadgeVisibleAtZoom(zoom)|| bitmap == null) {
                location.buildIconResult().id
            } else {
                // We have a custom icon
                IconCache.getInstance().cacheBitmap(bitmap).id
            }
        }

    /**
     * Fully opaque when either the icon or the badge shows at this zoom, otherwise fully
     * transparent.
     */
    val iconOpacity : Float
        get() { return if(displayRule.isIconVisibleAtZoom(zoom) || displayRule.isBadgeVisibleAtZoom(zoom)) 1.0f else 0.0f }

    val iconPlacement : String
        get() { return displayRule.iconPlacement?.convertToString() ?: "center" }


    val id : String
        get() { return location.locationId }

    /**
     * Provide the icon image.
     */
    open val image : Bitmap?
        get() { return IconCache.getInstance().getIconOrDefault(this.iconId).icon }

    /**
     * Provide the label text to display.
     */
    val label : String?
        get() {
            var labelStyle : String? = displayRule.label
            // A label hidden at this zoom yields null.
            if (!displayRule.isLabelVisibleAtZoom(zoom)) {
                labelStyle = null
            }

            // Exctract tokens
            if(labelStyle != null) {
                // Dollar signs in the name are escaped so that replaceAll inserts them literally.
                // A missing name substitutes an empty string.
                labelStyle = MPConstants.NAME_TOKEN_PATTERN.matcher(labelStyle).replaceAll(location.properties?.name?.replace("$", "\\$") ?: "")
                // quoteReplacement protects "$" and "\" in the external id in the same way.
                labelStyle = MPConstants.EXTERNAL_ID_TOKEN_PATTERN.matcher(labelStyle).replaceAll(Matcher.quoteReplacement(location.externalId ?: ""))
            }

            return labelStyle
        }


    val labelAnchor : String
        get() {
        // Without a visible icon the label is centred instead of placed beside it.
        return if(displayRule.isIconVisibleAtZoom(zoom) || iconOpacity != 0.0f)
                    labelPositionToAnchor(displayRule.labelStylePosition)
        else "center"
    }

    /**
     * Throws if the rule has no label bearing. The other properties below that use !! on rule
     * values behave the same way.
     */
    val labelBearing : Float
        get() { return ColorUtil.rotateBearing(displayRule.labelStyleBearing!!, cameraBearing) }

    val labelHaloBlur : Float
        get() { return displayRule.labelStyleHaloBlur!!.toFloat() }

    val labelHaloColor : String?
        get() { return displayRule.labelStyleHaloColor }

    val labelHaloWidth : Float
        get() { return displayRule.labelStyleHaloWidth!!.toFloat() }

    /**
     * -1 stands for no maximum width.
     */
    val labelMaxWidth : Int
        get() { return displayRule.labelMaxWidth ?: -1 }

    val labelOffset : List<Double>
        get() {
        // An offset is computed only when both icon placement and label position are set and the
        // icon is shown. Otherwise the label stays unshifted.
        return if((displayRule.iconPlacement != null && displayRule.labelStylePosition != null) && (displayRule.isIconVisibleAtZoom(zoom) || iconOpacity != 0.0f))
            calcLabelOffset(image, labelTextSize.toDouble(), displayRule.iconPlacement!!, displayRule.labelStylePosition!!)
        else listOf(0.0,0.0)
    }

    val labelOpacity : Float
        get() { return displayRule.labelStyleTextOpacity!! }

    val labelTextColor : String
        get() { return displayRule.labelStyleTextColor!! }

    val labelTextSize : Int
        get() { return displayRule.labelStyleTextSize!! }

    val labelType : MPLabelType
        get() { return displayRule.labelType!! }

    /**
     * Throws when the location has no properties or no type.
     */
    open val locationType : String
        get() { return location.properties?.locationType!! }

    val model2DBearing : Double
        get() { return displayRule.model2DBearing!! }

    val model2DHeightMeters : Double
        get() { return displayRule.model2DHeightMeters!! }

    val model2DImage : Bitmap?
        get() { return IconCache.getInstance().getScaledIcon(model2DImageId, zoom.toDouble()) }

    val model2DImageId : String
        get() { return displayRule.resolveModel2DKey() }

    val model2DScale : Double
        get() {
            // Falls back to scale 1.0 when the icon size or the anchor is unknown.
            val iconSize = IconCache.getInstance().getIconSize(displayRule.resolveModel2DKey()) ?: return 1.0
            val anchor = anchor ?: return  1.0
            // Map-standard 1.0 scale for icon:
            val unitsPerMeter = 0.019
            // Converts model metres into icon-height units, corrected by cos(latitude). Example:
            // 10 m, a 100 px icon at latitude 0 and density 2 gives 10/(100·0.019)·2 ≈ 10.53,
            // which is multiplied by 4 when the icon cache downscales.
            var scale = displayRule.model2DHeightMeters!!/(iconSize.height.toDouble()*(Math.cos(Math.toRadians(anchor.lat))*unitsPerMeter))
            scale *= Resources.getSystem().displayMetrics.density
            if (IconCache.shouldDownscale(zoom, iconSize.height, iconSize.width)) {
                scale *= 4
            }
            return scale
        }

    val model2DWidthMeters : Double
        get() { return displayRule.model2DWidthMeters!! }

    val model3DId : String
        get() { return displayRule.resolveModel3DKey() }

    /**
     * Rotations are listed in X, Y, Z order.
     */
    val model3DRotation : List<Float>
        get() { return listOf(displayRule.model3DRotationX!!,displayRule.model3DRotationY!!,displayRule.model3DRotationZ!!) }

    /**
     * The single rule scale is applied uniformly on all three axes.
     */
    val model3DScale : List<Float>
        get() { return listOf<Float>(displayRule.model3DScale!!, displayRule.model3DScale!!, displayRule.model3DScale!!) }

    val model3DUri : String?
        get() { return displayRule.model3DModel }


    val polygonFillColor : String
        get() {
            // Falls back to the unadjusted fill color when the lightness adjustment yields null.
            return ColorUtil.adjustLightness(displayRule.polygonLightnessFactor, displayRule.polygonFillColor) ?: displayRule.polygonFillColor!!
        }

    /**
     * -1.0 marks an unset value, and the stroke opacity and stroke width below use the same
     * convention.
     */
    open val polygonFillOpacity : Double
        get() { return if(displayRule.polygonFillOpacity == null) -1.0 else displayRule.polygonFillOpacity!!.toDouble() }

    val polygonStrokeColor : String
        get() { return displayRule.polygonStrokeColor!! }

    val polygonStrokeOpacity : Double
        get() { return if(displayRule.polygonStrokeOpacity == null) -1.0 else displayRule.polygonStrokeOpacity!!.toDouble() }

    val polygonStrokeWidth : Double
        get() { return if(displayRule.polygonStrokeWidth == null) -1.0 else  displayRule.polygonStrokeWidth!!.toDouble() }

    open val sortKey : Double
        get() {
        // Non-point geometries sort by negative area, so larger shapes get lower keys. A fraction
        // of the id hash, up to 0.1, separates equal areas. Labelled points use the label length.
        // The remaining points fall between -0.5 and -1.5.
        val geom = this.location.geometry;
        if (geom != null && geom !is MPPoint)
            return -geom.area.toDouble() - abs(location.locationId.hashCode()).toDouble() / Int.MAX_VALUE / 10.0
        else if (label != null)
            return label!!.length.toDouble()
        else
            return -0.5 - abs(location.locationId.hashCode()).toDouble() / Int.MAX_VALUE
    }

    val wallColor : String?
        get() = ColorUtil.adjustLightness(displayRule.wallLightnessFactor, displayRule.wallColor)

    val wallGeometry : MPGeometry? get() {
        return this.wGeometry?.geometry
    }

    val wallHeight : Double?
        get() { return if (this.displayRule.wallHeight == null) { null } else { this.displayRule.wallHeight!!.toDouble() } }

    /**
     * Always false here, and open for subclasses to override.
     */
    open val isClipMapModels : Boolean
        get() = false

    val isElevated2DModel : Boolean
        get(){return displayRule.isModel2DVisibleAtZoom(zoom)}

    val isExtrusionClickable : Boolean
        get(){return displayRule.isExtrusionVisibleAtZoom(zoom)}

    open val isMarkerClickable : Boolean
        get() { return displayRule.isBadgeOrLabelVisibleAtZoom(zoom) }

    open val isModel2DClickable : Boolean
        get() {return displayRule.isModel2DVisibleAtZoom(zoom)}

    val isModel2DVisible : Boolean
        get() {return displayRule.isModel2DVisibleAtZoom(zoom)}

    open val isModel3DClickable : Boolean
        get() { return displayRule.isModel3DVisibleAtZoom(zoom) }

    /**
     * Reports the location's hidden flag.
     */
    val isPartOfCluster: Boolean
        get() {return location.hidden}

    val isPolygonVisible: Boolean
        get() {return displayRule.isPolygonVisibleAtZoom(zoom)}

    open val isSelectable : Boolean
        get() { return location.isPoiSelectable }

    open val isVisible: Boolean?
        get() {return displayRule.isVisible}

    val isWallClickable: Boolean
        get() {return displayRule.isWallVisibleAtZoom(zoom)}
}
