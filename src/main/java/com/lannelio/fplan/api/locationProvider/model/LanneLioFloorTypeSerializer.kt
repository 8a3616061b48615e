/*
 * Converts LanneLioFloorType to and from one JSON primitive: Index is written as a number and Name
 * as a string. Decoding picks the variant by inspecting the primitive, so it works only with a
 * JSON decoder.
 */
package com.lannelio.fplan.api.locationProvider.model

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.int
import kotlinx.serialization.json.intOrNull

@OptIn(ExperimentalSerializationApi::class)
public object LanneLioFloorTypeSerializer : KSerializer<LanneLioFloorType> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("LanneLioFloorType", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: LanneLioFloorType) {
        when(value){
            is LanneLioFloorType.Index -> encoder.encodeInt(value.value)
            is LanneLioFloorType.Name -> encoder.encodeString(value.value)
        }
    }

    override fun deserialize(decoder: Decoder): LanneLioFloorType {
        // The raw JsonElement is needed to tell numbers from strings, so any non-JSON decoder is
        // rejected.
        val json = (decoder as? JsonDecoder ?: throw SerializationException("Expected JsonDecoder"))
            .decodeJsonElement()

        // Objects and arrays fail here; JsonNull passes this check but fails the final branch,
        // being neither an int nor a string.
        if (json !is JsonPrimitive) {
            throw SerializationException("`LanneLioFloorType` mismatch.")
        }

        // The int check comes first, so both 3 and "3" decode as Index(3), "B1" becomes
        // Name("B1"), and 2.5 or true throws.
        return if (json.intOrNull != null) {
            LanneLioFloorType.Index(json.int)
        } else if (json.isString) {
            LanneLioFloorType.Name(json.content)
        } else {
            throw SerializationException("`LanneLioFloorType` mismatch.")
        }

    }

}
