// Stand-in for the Mapbox Maps SDK's expression DSL functions: each builds an Expression.
package com.mapbox.maps.extension.style.expressions.dsl.generated

import com.mapbox.maps.extension.style.expressions.generated.Expression
import com.mapbox.maps.extension.style.expressions.generated.Expression.ExpressionBuilder

fun literal(value: String) = Expression.literal(value)

fun get(key: String) = Expression.get(key)

fun get(block: ExpressionBuilder.() -> Unit) = Expression.get(block)

fun image(block: Expression.ImageBuilder.() -> Unit) = Expression.image(block)

fun all(block: ExpressionBuilder.() -> Unit) = ExpressionBuilder("all").apply(block).build()

fun eq(block: ExpressionBuilder.() -> Unit) = ExpressionBuilder("==").apply(block).build()

fun match(block: ExpressionBuilder.() -> Unit) = ExpressionBuilder("match").apply(block).build()

fun interpolate(block: Expression.InterpolatorBuilder.() -> Unit) = Expression.InterpolatorBuilder().apply(block).build()
