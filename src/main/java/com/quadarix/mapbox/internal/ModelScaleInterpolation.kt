/*
 * Supplies the arguments of a Mapbox "interpolate" expression: the exponential base, the zoom
 * input, and five stops at zoom 1, 22, 23, 24 and 25. Each stop's output reads the feature's
 * "model2DScale" property and multiplies it by 2^(zoom−22). With base 2, the values between stops
 * therefore stay on that same power-of-two curve. The caller supplies the interpolator builder and
 * places it in the expression it belongs to.
 */
package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression

/**
 * Exponential (base 2) zoom interpolation of the "model2DScale" property,
 * multiplied by a factor that doubles with each zoom level from 22 upwards.
 */
internal object ModelScaleInterpolation {
    /**
     * Order matters: the style spec expects the interpolation type first, then the input, then
     * stops with strictly ascending zoom values. Reordering the stop calls would make the
     * expression invalid.
     */
    fun build(builder: Expression.InterpolatorBuilder) {
        builder.exponential {
            ExponentialBase2.build(this)
        }
        builder.zoom()
        // Worked example: between zoom 1 and 22, base-2 interpolation gives a·2^(z−1) for the
        // start value a = s/4194304. Zoom 21 therefore yields s/2, which matches 2^(21−22).
        builder.stop {
            ZoomOneStop.build(this)
        }
        builder.stop {
            ZoomTwentyTwoStop.build(this)
        }
        builder.stop {
            ZoomTwentyThreeStop.build(this)
        }
        builder.stop {
            ZoomTwentyFourStop.build(this)
        }
        // Above zoom 25, interpolate holds this last stop's output, 8 × model2DScale; below zoom 1
        // it holds the zoom-1 value.
        builder.stop {
            ZoomTwentyFiveStop.build(this)
        }
    }

    private object ExponentialBase2 {
        fun build(builder: Expression.ExpressionBuilder) {
            run {
                // Base 2 makes the scale double with each zoom level, which matches the factors 1,
                // 2, 4 and 8 at the stops for zoom 22 to 25.
                val base = 2L
                builder.literal(base)
            }
        }
    }
    private object ZoomOneStop {
        fun build(builder: Expression.ExpressionBuilder) {
            builder.literal(1L) // Zoom level 1

            // The scale multiplier for zoom level 1: 1 / 4194304
            run {
                // Equals 2^-22, that is 2^(1−22), so this stop lies on the same doubling curve as
                // the higher stops.
                val zoomLevel1ScaleFactor = 2.384185791015625E-7
                builder.product {
                    get {
                        Model2DScaleKeyAt1.build(this)
                    }
                    literal(zoomLevel1ScaleFactor)
                }
            }
        }

        private object Model2DScaleKeyAt1 {
            fun build(builder: Expression.ExpressionBuilder) {
                builder.literal("model2DScale")
            }
        }
    }
    private object ZoomTwentyTwoStop {
        fun build(builder: Expression.ExpressionBuilder) {
            builder.literal(22L) // Zoom level 22

            // The scale multiplier for zoom level 22: 1
            run {
                val zoomLevel22ScaleFactor = 1
                builder.product {
                    get {
                        Model2DScaleKeyAt22.build(this)
                    }
                    // The Int factor is passed as a Long literal, like the other integer literals
                    // in this file.
                    literal(zoomLevel22ScaleFactor.toLong())
                }
            }
        }

        private object Model2DScaleKeyAt22 {
            fun build(builder: Expression.ExpressionBuilder) {
                builder.literal("model2DScale")
            }
        }
    }
    private object ZoomTwentyThreeStop {
        fun build(builder: Expression.ExpressionBuilder) {
            builder.literal(23L) // Zoom level 23

            // The scale multiplier for zoom level 23: 2
            run {
                val zoomLevel23ScaleFactor = 2
                builder.product {
                    get {
                        Model2DScaleKeyAt23.build(this)
                    }
                    literal(zoomLevel23ScaleFactor.toLong())
                }
            }
        }

        private object Model2DScaleKeyAt23 {
            fun build(builder: Expression.ExpressionBuilder) {
                builder.literal("model2DScale")
            }
        }
    }
    private object ZoomTwentyFourStop {
        fun build(builder: Expression.ExpressionBuilder) {
            builder.literal(24L) // Zoom level 24

            // The scale multiplier for zoom level 24: 4
            run {
                val zoomLevel24ScaleFactor = 4
                builder.product {
                    get {
                        Model2DScaleKeyAt24.build(this)
                    }
                    literal(zoomLevel24ScaleFactor.toLong())
                }
            }
        }

        private object Model2DScaleKeyAt24 {
            fun build(builder: Expression.ExpressionBuilder) {
                builder.literal("model2DScale")
            }
        }
    }
    private object ZoomTwentyFiveStop {
        fun build(builder: Expression.ExpressionBuilder) {
            builder.literal(25L) // Zoom level 25

            // The scale multiplier for zoom level 25: 8
            run {
                val zoomLevel25ScaleFactor = 8
                builder.product {
                    get {
                        Model2DScaleKeyAt25.build(this)
                    }
                    literal(zoomLevel25ScaleFactor.toLong())
                }
            }
        }

        private object Model2DScaleKeyAt25 {
            fun build(builder: Expression.ExpressionBuilder) {
                builder.literal("model2DScale")
            }
        }
    }
}
