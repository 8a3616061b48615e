package com.quadarix.mapbox.internal

import com.mapbox.maps.extension.style.expressions.generated.Expression

// Property-name literal used to look up the `labelType` value.
internal object LabelTypeProperty {
    /**
     * Read by LabelTypeFlatEquals to test whether a label is FLAT.
     */
    fun apply(builder: Expression.ExpressionBuilder) {
        builder.literal("labelType")
    }
}
