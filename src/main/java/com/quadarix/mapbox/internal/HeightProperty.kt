package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression

// Property-name literal used to look up the `height` value.
internal object HeightProperty {
    /**
     * Renaming this key breaks lookups unless the feature property is renamed too.
     */
    fun apply(builder: Expression.ExpressionBuilder) {
        builder.literal("height")
    }
}
