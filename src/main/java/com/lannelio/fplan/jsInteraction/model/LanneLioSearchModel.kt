/*
 * Pairs a search item with a relevance score and forwards the id, name, external id and type tag
 * to that item. Results sort by score, and the item is serialized through the custom item-type
 * serializer.
 */
package com.lannelio.fplan.jsInteraction.model

import com.lannelio.fplan.jsInteraction.serialization.LanneLioSearchItemTypeSerializer
import kotlinx.serialization.Serializable

@Serializable
public data class LanneLioSearchModel(
    public val score: Double,
    @Serializable(with = LanneLioSearchItemTypeSerializer::class)
    public val item: LanneLioSearchItemType,
) : Comparable<LanneLioSearchModel> {
    public val id: String get() = item.id
    public val name: String get() = item.name
    public val externalId: String? get() = item.externalId
    public val rawType: LanneLioSearchItemType.RawType get() = item.rawType

    // Equal scores fall back to a case-insensitive name comparison
    override fun compareTo(other: LanneLioSearchModel): Int {
        // The order is ascending, so 0.4 sorts before 0.9. On a tie, "apple" sorts before
        // "Banana".
        return if (score == other.score) {
            name.compareTo(other.name, ignoreCase = true)
        } else {
            score.compareTo(other.score)
        }
    }
}
