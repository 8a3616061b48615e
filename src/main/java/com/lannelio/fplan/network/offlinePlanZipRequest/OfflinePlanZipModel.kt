package com.lannelio.fplan.network.offlinePlanZipRequest

data class OfflinePlanZipModel(
    val data: ByteArray,
) {
    // Compare and hash by content, not by array reference
    override fun equals(other: Any?): Boolean =
        other is OfflinePlanZipModel && data.contentEquals(other.data)

    override fun hashCode(): Int = data.contentHashCode()

    /**
     * Lists every byte, so the string grows with the download's size.
     */
    override fun toString(): String = "OfflinePlanZipModel(data=" + data.contentToString() + ")"
}
