/*
 * Converts the search item union to and from JSON by handing the payload to that payload's own
 * serializer. Encoding writes only the wrapped payload's fields; this serializer adds no type tag
 * of its own. Decoding first reads the object as LanneLioUnknownSearchItem to get entity.type. It
 * then maps that value through RawType.from and decodes the same JSON object again with the
 * serializer of the matching variant.
 */
package com.lannelio.fplan.jsInteraction.serialization

import com.lannelio.fplan.jsInteraction.model.LanneLioBooth
import com.lannelio.fplan.jsInteraction.model.LanneLioCategory
import com.lannelio.fplan.jsInteraction.model.LanneLioExhibitor
import com.lannelio.fplan.jsInteraction.model.LanneLioSchedule
import com.lannelio.fplan.jsInteraction.model.LanneLioSearchItemType
import com.lannelio.fplan.jsInteraction.model.LanneLioUnknownSearchItem
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonObject

internal object LanneLioSearchItemTypeSerializer : KSerializer<LanneLioSearchItemType> {
    /**
     * The class descriptor declares no elements; serialize and deserialize build and read the
     * content as a JsonElement directly.
     */
    override val descriptor: SerialDescriptor =
        buildClassSerialDescriptor("LanneLioSearchItemType")

    override fun serialize(encoder: Encoder, value: LanneLioSearchItemType) {
        // Payloads are turned into a JsonElement through the encoder's Json instance, so only JSON
        // encoders are supported.
        val jsonEncoder = encoder as? JsonEncoder
            ?: throw SerializationException("LanneLioSearchItemType can be serialized only to JSON")

        val element = when (value) {
            is LanneLioSearchItemType.Booth -> jsonEncoder.json.encodeToJsonElement(LanneLioBooth.serializer(), value.booth)
            is LanneLioSearchItemType.Category -> jsonEncoder.json.encodeToJsonElement(LanneLioCategory.serializer(), value.category)
            is LanneLioSearchItemType.Exhibitor -> jsonEncoder.json.encodeToJsonElement(LanneLioExhibitor.serializer(), value.exhibitor)
            is LanneLioSearchItemType.Schedule -> jsonEncoder.json.encodeToJsonElement(LanneLioSchedule.serializer(), value.schedule)
            is LanneLioSearchItemType.Unknown -> jsonEncoder.json.encodeToJsonElement(LanneLioUnknownSearchItem.serializer(), value.unknown)
        }

        // The payload element is written in place, so the output is exactly the payload object
        // with no wrapper.
        jsonEncoder.encodeJsonElement(element)
    }

    override fun deserialize(decoder: Decoder): LanneLioSearchItemType {
        val jsonDecoder = decoder as? JsonDecoder
            ?: throw SerializationException("LanneLioSearchItemType can be deserialized only from JSON")

        val root = jsonDecoder.decodeJsonElement()
        // Arrays, strings or null at this position fail here, before any payload serializer runs.
        if (root !is JsonObject) {
            throw SerializationException("Expected JsonObject for LanneLioSearchItemType, got: $root")
        }

        // Every object is parsed as LanneLioUnknownSearchItem first, so the input must satisfy
        // that serializer even when it ends up as another variant.
        val unknown = jsonDecoder.json.decodeFromJsonElement(LanneLioUnknownSearchItem.serializer(), root)

        // The same root object is decoded twice, once for its type and once as the chosen variant.
        return when (LanneLioSearchItemType.RawType.from(unknown.entity.type)) {
            // Type values that RawType.from maps to UNKNOWN keep the generic item already decoded
            // instead of failing.
            LanneLioSearchItemType.RawType.UNKNOWN ->
                LanneLioSearchItemType.Unknown(unknown)

            LanneLioSearchItemType.RawType.BOOTH ->
                LanneLioSearchItemType.Booth(jsonDecoder.json.decodeFromJsonElement(LanneLioBooth.serializer(), root))

            LanneLioSearchItemType.RawType.CATEGORY ->
                LanneLioSearchItemType.Category(jsonDecoder.json.decodeFromJsonElement(LanneLioCategory.serializer(), root))

            LanneLioSearchItemType.RawType.EXHIBITOR ->
                LanneLioSearchItemType.Exhibitor(jsonDecoder.json.decodeFromJsonElement(LanneLioExhibitor.serializer(), root))

            LanneLioSearchItemType.RawType.SCHEDULE ->
                LanneLioSearchItemType.Schedule(jsonDecoder.json.decodeFromJsonElement(LanneLioSchedule.serializer(), root))
        }
    }
}
