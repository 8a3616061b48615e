/*
 * Models a serializable booth schedule entry; its optional link is read and written through a
 * nullable URL-as-string serializer.
 */
package com.lannelio.fplan.jsInteraction.model

import com.lannelio.fplan.jsInteraction.serialization.NullableUrlAsStringSerializer
import java.net.URL
import kotlinx.serialization.Serializable

@Serializable
data class LanneLioSchedule(
    val id: Int,
    val boothId: Int,
    val exhibitorId: Int? = null,
    val externalId: String = "",
    val name: String,
    val description: String,
    val startDate: String,
    val endDate: String,
    @Serializable(with = NullableUrlAsStringSerializer::class)
    val link: URL? = null
) {
    /**
     * Yields only the name instead of the generated data-class field listing.
     */
    override fun toString(): String {
        return name
    }
}
