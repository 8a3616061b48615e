// Stand-in for the Mapbox Maps SDK's style Expression and its builders: an expression is kept as its operator and arguments; filters are evaluated against a feature's properties.
package com.mapbox.maps.extension.style.expressions.generated

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject

class Expression internal constructor(val operator: String, val arguments: List<Any?>) {

    /**
     * The value for a feature with these properties at this zoom, for the operators that filters
     * use (literal, get, has, ==, !=, !, all, any, match, zoom); null for the others.
     */
    fun evaluate(properties: JsonObject, zoom: Double): Any? {
        // The public Mapbox Expression has no evaluate method, so this is extra to the stub. It
        // reads every argument as a nested Expression and evaluates it against the given
        // properties and zoom.
        fun arg(i: Int) = (arguments[i] as Expression).evaluate(properties, zoom)
        return when (operator) {
            "literal" -> arguments[0]
            "zoom" -> zoom
            "get" -> properties.get(arg(0) as String)?.let(::valueOf)
            "has" -> properties.has(arg(0) as String)
            "==" -> same(arg(0), arg(1))
            "!=" -> !same(arg(0), arg(1))
            "!" -> arg(0) != true
            "all" -> arguments.indices.all { arg(it) == true }
            "any" -> arguments.indices.any { arg(it) == true }
            "match" -> {
                val input = arg(0)
                val branch = (1 until arguments.size - 1 step 2).firstOrNull { i ->
                    arg(i).let { label -> if (label is List<*>) label.any { same(it, input) } else same(label, input) }
                }
                // Example: for arguments [get x, literal "a", literal 1, literal 2] with x = "b",
                // no label matches and branch is null, so the last argument gives 2. A list label
                // matches if any of its entries equals the input.
                arg(branch?.plus(1) ?: (arguments.size - 1))
            }
            else -> null
        }
    }

    private fun same(a: Any?, b: Any?) = if (a is Number && b is Number) a.toDouble() == b.toDouble() else a == b

    private fun valueOf(element: JsonElement): Any? = when {
        element.isJsonNull -> null
        element is JsonArray -> element.map(::valueOf)
        element.isJsonPrimitive && element.asJsonPrimitive.isBoolean -> element.asBoolean
        element.isJsonPrimitive && element.asJsonPrimitive.isNumber -> element.asDouble
        element.isJsonPrimitive -> element.asString
        else -> element
    }

    override fun toString() = "[\"$operator\"${arguments.joinToString("") { ", $it" }}]"

    /** Collects the arguments of one operator. */
    open class ExpressionBuilder(private val operator: String) {
        internal val arguments = mutableListOf<Any?>()

        fun literal(value: String) {
            arguments.add(Expression("literal", listOf(value)))
        }

        fun literal(value: Boolean) {
            arguments.add(Expression("literal", listOf(value)))
        }

        fun literal(value: Long) {
            arguments.add(Expression("literal", listOf(value)))
        }

        fun literal(value: Double) {
            arguments.add(Expression("literal", listOf(value)))
        }

        fun get(block: ExpressionBuilder.() -> Unit) = add("get", block)
        fun has(block: ExpressionBuilder.() -> Unit) = add("has", block)
        fun eq(block: ExpressionBuilder.() -> Unit) = add("==", block)
        fun all(block: ExpressionBuilder.() -> Unit) = add("all", block)
        fun any(block: ExpressionBuilder.() -> Unit) = add("any", block)
        fun product(block: ExpressionBuilder.() -> Unit) = add("*", block)

        fun zoom() {
            arguments.add(Expression("zoom", emptyList()))
        }

        private fun add(operator: String, block: ExpressionBuilder.() -> Unit) {
            arguments.add(ExpressionBuilder(operator).apply(block).build())
        }

        fun build() = Expression(operator, arguments.toList())
    }

    /** An interpolate expression: its kind, its input, then stops of input and output. */
    class InterpolatorBuilder : ExpressionBuilder("interpolate") {
        fun linear() {
            arguments.add(Expression("linear", emptyList()))
        }

        fun exponential(block: ExpressionBuilder.() -> Unit) {
            arguments.add(ExpressionBuilder("exponential").apply(block).build())
        }

        /** A stop adds its input and its output as two arguments. */
        fun stop(block: ExpressionBuilder.() -> Unit) {
            arguments.addAll(ExpressionBuilder("stop").apply(block).arguments)
        }
    }

    class ImageBuilder : ExpressionBuilder("image")

    companion object {
        @JvmStatic fun literal(value: String) = Expression("literal", listOf(value))
        @JvmStatic fun get(key: String) = Expression("get", listOf(literal(key)))
        @JvmStatic fun get(block: ExpressionBuilder.() -> Unit) = ExpressionBuilder("get").apply(block).build()
        @JvmStatic fun eq(vararg expressions: Expression) = Expression("==", expressions.toList())
        @JvmStatic fun image(block: ImageBuilder.() -> Unit) = ImageBuilder().apply(block).build()
    }
}
