/*
 * Describes a stretchable label background: an image reference, stretch ranges along each axis and
 * a content area, all mapped by Gson names. Assigning backgroundImage calls every image-changed
 * listener in the order it was added, even when the value is unchanged. equals and hashCode
 * compare the arrays by content, so instances built from equal data match and hash alike.
 */
package com.quadarix.core

import com.google.gson.annotations.SerializedName

class MPLabelGraphic(backgroundImage: String, stretchX: Array<IntArray>, stretchY: Array<IntArray>, content: IntArray) {
    @SerializedName("backgroundImage")
    var backgroundImage: String = backgroundImage
        set(value) {
            // The field is stored before notifying, so listeners that read backgroundImage see the
            // new value.
            field = value
            // Notify all image-changed listeners
            for (listener in getOrCreateListeners()) {
                listener.onResult()
            }
        }

    @SerializedName("stretchX")
    val stretchX: Array<IntArray> = stretchX

    @SerializedName("stretchY")
    val stretchY: Array<IntArray> = stretchY

    @SerializedName("content")
    val content: IntArray = content

    /**
     * Created lazily; even removing a listener from a fresh instance creates an empty list.
     */
    private var listeners: MutableList<MPReadyListener>? = null
    private fun getOrCreateListeners(): MutableList<MPReadyListener> {
        var listeners = listeners
        if (listeners == null) {
            listeners = ArrayList()
            this.listeners = listeners
        }
        return listeners
    }

    fun addImageChangedListener(listener: MPReadyListener) {
        getOrCreateListeners().add(listener)
    }

    fun removeImageChangedListener(listener: MPReadyListener) {
        getOrCreateListeners().remove(listener)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) // if same reference then equals
            return true

        if (other == null || javaClass != other.javaClass) // if null or not the same class - not equal
            return false

        val that = other as MPLabelGraphic

        if (backgroundImage != that.backgroundImage)
            return false

        // contentDeepEquals compares each inner IntArray element by element, whereas plain equals
        // would compare array references.
        if (!stretchX.contentDeepEquals(that.stretchX))
            return false

        if (!stretchY.contentDeepEquals(that.stretchY))
            return false

        return content.contentEquals(that.content)
    }

    override fun hashCode(): Int {
        // Uses the same fields, by content, as equals, so equal instances give equal hashes.
        var result = backgroundImage.hashCode()
        result = 31 * result + stretchX.contentDeepHashCode()
        result = 31 * result + stretchY.contentDeepHashCode()
        result = 31 * result + content.contentHashCode()
        return result
    }
}
