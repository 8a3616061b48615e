// Stand-in for the Mapbox SDK's bindgen types (com.mapbox.bindgen): raw data, results and values as plain data.
package com.mapbox.bindgen

import java.nio.ByteBuffer

/** Raw bytes handed to the map, such as an image's pixels. */
class DataRef(val buffer: ByteBuffer)

/** A result that holds either an error or a value. */
class Expected<E, V> internal constructor(val error: E?, val value: V?)

/** A value of a style property or configuration. */
class Value(val contents: Any?) {
    companion object {
        @JvmStatic fun valueOf(value: String) = Value(value)
        @JvmStatic fun valueOf(value: Boolean) = Value(value)
        @JvmStatic fun valueOf(value: Long) = Value(value)
        @JvmStatic fun valueOf(value: Double) = Value(value)
    }
}
