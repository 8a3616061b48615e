/*
 * Converts route waypoints to and from JSON. A booth waypoint is written as a plain string, and a
 * position waypoint is written as the serialized LanneLioPosition object. When decoding, the shape
 * of the JSON element picks the variant, so string versus object is the only discriminator between
 * the two.
 */
package com.lannelio.fplan.jsInteraction.serialization

import com.lannelio.fplan.api.locationProvider.model.LanneLioPosition
import com.lannelio.fplan.jsInteraction.model.LanneLioRouteWaypoint
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

internal object LanneLioRouteWaypointSerializer : KSerializer<LanneLioRouteWaypoint> {
    /**
     * Declared as a string primitive even though position waypoints encode as objects; serialize
     * chooses the actual shape for each value.
     */
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("LanneLioRouteWaypoint", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: LanneLioRouteWaypoint) {
        when (value) {
            is LanneLioRouteWaypoint.Booth -> encoder.encodeString(value.value)
            is LanneLioRouteWaypoint.Position -> encoder.encodeSerializableValue(LanneLioPosition.serializer(), value.value)
        }
    }

    override fun deserialize(decoder: Decoder): LanneLioRouteWaypoint {
        // Telling a string from an object needs the raw JSON tree, so decoders that are not JSON
        // decoders are rejected.
        val jsonDecoder = decoder as? JsonDecoder
            ?: throw SerializationException("LanneLioRouteWaypoint can be deserialized only from JSON")

        val element = jsonDecoder.decodeJsonElement()
        return when (element) {
            is JsonPrimitive -> {
                // A quoted value such as "A12" becomes a Booth; numbers, booleans and JSON null
                // are primitives too but fail the isString check and throw.
                if (element.isString) LanneLioRouteWaypoint.Booth(element.content)
                else throw SerializationException(
                    "LanneLioRouteWaypoint type mismatch: expected string (booth) or object (position), got primitive=$element"
                )
            }
            is JsonObject -> {
                // Decodes the object through the same Json instance, so that instance's
                // configuration applies to the position fields as well.
                val position =
                    jsonDecoder.json.decodeFromJsonElement(LanneLioPosition.serializer(), element)
                LanneLioRouteWaypoint.Position(position)
            }
            else -> throw SerializationException(
                "LanneLioRouteWaypoint type mismatch: expected string or object, got $element"
            )
        }
    }
}
