/*
 * Maps a nullable java.net.URL to a string and back, and treats null, blank or unparsable text as
 * null instead of failing. Under JSON the decoder inspects the raw element, so a JSON null or any
 * primitive is accepted; other formats go through decodeString. Serialization writes JsonNull
 * directly for JSON and calls encodeNull otherwise.
 */
package com.lannelio.fplan.jsInteraction.serialization

import java.net.URL
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

object NullableUrlAsStringSerializer : KSerializer<URL?> {

    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("URL?", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: URL?) {
        val jsonEncoder = encoder as? JsonEncoder
        if (value == null) {
            if (jsonEncoder != null) jsonEncoder.encodeJsonElement(JsonNull)
            else encoder.encodeNull()
            return
        }
        val str = value.toString()   // <-- URL toString
        encoder.encodeString(str)
    }

    override fun deserialize(decoder: Decoder): URL? {
        val jsonDecoder = decoder as? JsonDecoder
        if (jsonDecoder != null) {
            val el = jsonDecoder.decodeJsonElement()
            // Arrays and objects are the only inputs that throw; every primitive falls through to
            // URL parsing.
            return when (el) {
                is JsonNull -> null
                is JsonPrimitive -> {
                    // A number or boolean yields its literal text, for example 42 gives "42",
                    // which fails URL parsing and so becomes null.
                    val s = el.content // трактуем как "строковое значение"
                    // runCatching swallows the parse exception, so "not a url" decodes to null
                    // rather than raising an error.
                    if (s.isBlank()) null else runCatching { URL(s) }.getOrNull()
                }
                else -> throw SerializationException("Expected string or null for URL?, got: $el")
            }
        }

        // This path is used only when the decoder is not JSON; blank text still maps to null.
        val s = decoder.decodeString()
        return if (s.isBlank()) null else runCatching { URL(s) }.getOrNull()
    }
}
