package com.lannelio.fplan.jsInteraction.model

import com.lannelio.fplan.jsInteraction.serialization.LanneLioUnknownSearchItemSerializer
import kotlinx.serialization.Serializable

/**
 * Encoding and decoding go through LanneLioUnknownSearchItemSerializer rather than a generated
 * serializer.
 */
@Serializable(with = LanneLioUnknownSearchItemSerializer::class)
public data class LanneLioUnknownSearchItem(
    val id: String,
    val name: String,
    val externalId: String? = null,
    val entity: Entity,
) {
    @Serializable
    public data class Entity(
        val type: String,
    )
}
