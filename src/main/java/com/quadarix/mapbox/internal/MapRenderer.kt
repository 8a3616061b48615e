package com.quadarix.mapbox.internal

import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.maps.extension.style.expressions.generated.Expression
import com.mapbox.maps.extension.style.sources.generated.GeoJsonSource
import com.quadarix.core.MPViewMaker
import com.quadarix.mapbox.attributes.GeneralAttributes

internal class MapRenderer {
    private suspend fun viewMakerLambda(viewMaker: MPViewMaker) = calculateWallViewModelHash(viewMaker)
    private suspend fun featureId(feature: Feature) = feature.id()

    /**
     * Each function here appends arguments to an expression builder passed in by its caller. The
     * nesting of these objects mirrors the nesting of the resulting expression.
     */
    companion object DraculaExportBuilders {
        object LabelOffsetLiteral {
            fun buildLabelOffset(builder: Expression.ExpressionBuilder): Unit {
                builder.literal("labelOffSet")
            }
        }

        object PolygonOrClipFlagsCheck {
            /**
             * This appends two equality checks, polygon first and clip layer second. Whether both
             * must hold or either is enough depends on the operator the caller is building.
             */
            fun buildFlagsAll(builder: Expression.ExpressionBuilder) {
                builder.eq(IsPolygonCheck::buildIsPolygonEq)
                builder.eq(IsClipLayerCheck::buildIsClipLayerEq)
            }

            object IsPolygonCheck {
                /**
                 * This builds ["==", ["get", attr], true]. Equality is strict, so a missing
                 * property, which reads as null, or a string "true" does not match.
                 */
                fun buildIsPolygonEq(builder: Expression.ExpressionBuilder) {
                    builder.get(IsPolygonAttribute::buildIsPolygonGet)
                    builder.literal(true)
                }

                object IsPolygonAttribute {
                    fun buildIsPolygonGet(builder: Expression.ExpressionBuilder) {
                        builder.literal(GeneralAttributes.ISPOLYGON.getAttribute())
                    }
                }
            }

            object IsClipLayerCheck {
                fun buildIsClipLayerEq(builder: Expression.ExpressionBuilder) {
                    builder.get(IsClipLayerAttribute::buildIsClipLayerGet)
                    builder.literal(true)
                }

                object IsClipLayerAttribute {
                    fun buildIsClipLayerGet(builder: Expression.ExpressionBuilder) {
                        builder.literal(GeneralAttributes.ISCLIPLAYER.getAttribute())
                    }
                }
            }
        }

        object LabelOpacityLiteral2 {
            fun buildLabelOpacity(builder: Expression.ExpressionBuilder): Unit {
                builder.literal("labelOpacity")
            }
        }

        object Is3DFeatureCheck {
            fun buildIs3DEq(builder: Expression.ExpressionBuilder) {
                builder.get(Is3DFeatureAttribute::buildIs3DGet)
                builder.literal(true)
            }

            object Is3DFeatureAttribute {
                fun buildIs3DGet(builder: Expression.ExpressionBuilder) {
                    builder.literal(GeneralAttributes.IS3DFEATURE.getAttribute())
                }
            }
        }

        object IconIdImage {
            /**
             * The image is looked up by the feature's "iconId" value. A feature without that
             * property, or with an id not added to the style, resolves to no image.
             */
            fun buildIconImage(builder: Expression.ImageBuilder) {
                builder.get(IconIdLiteral::buildIconIdGet)
            }

            object IconIdLiteral {
                fun buildIconIdGet(builder: Expression.ExpressionBuilder) {
                    builder.literal("iconId")
                }
            }
        }

        object TwoDFeatureCheck {
            /**
             * This appends the 2D-feature check and then the "elevated2DModel" check. The caller's
             * operator decides how the two combine.
             */
            fun buildTwoDFlags(builder: Expression.ExpressionBuilder) {
                builder.eq(Is2DFeatureCheck::buildIs2DEq)
                builder.eq(Elevated2DModelCheck::buildElevatedEq)
            }

            object Is2DFeatureCheck {
                fun buildIs2DEq(builder: Expression.ExpressionBuilder) {
                    builder.get(Is2DFeatureAttribute::buildIs2DGet)
                    builder.literal(true)
                }

                object Is2DFeatureAttribute {
                    fun buildIs2DGet(builder: Expression.ExpressionBuilder) {
                        builder.literal(GeneralAttributes.IS2DFEATURE.getAttribute())
                    }
                }
            }

            object Elevated2DModelCheck {
                fun buildElevatedEq(builder: Expression.ExpressionBuilder) {
                    builder.get(Elevated2DModelLiteral::buildElevatedGet)
                    builder.literal(true)
                }

                object Elevated2DModelLiteral {
                    fun buildElevatedGet(builder: Expression.ExpressionBuilder) {
                        builder.literal("elevated2DModel")
                    }
                }
            }
        }

        object SortKeyLiteral3 {
            fun buildSortKey(builder: Expression.ExpressionBuilder): Unit {
                builder.literal("sortKey")
            }
        }

        object Model3DIdLiteral {
            fun buildModel3DId(builder: Expression.ExpressionBuilder): Unit {
                builder.literal("model3DId")
            }
        }

        object IconOpacityLiteral {
            fun buildIconOpacity(builder: Expression.ExpressionBuilder): Unit {
                builder.literal("iconOpacity")
            }
        }

        class FeatureCollectionSource(
            private val collection: FeatureCollection
        ) {
            fun buildSource(builder: GeoJsonSource.Builder): Unit {
                builder.featureCollection(collection)
                // A tolerance of 0.0 turns off the source's line simplification, so every vertex
                // of the collection reaches the renderer unchanged. Thin shapes keep their exact
                // outlines at low zoom, at the cost of more tiling work.
                builder.tolerance(0.0)
            }
        }
    }
}
