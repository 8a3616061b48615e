/*
 * The non-nullable counterpart: writes a URL through toString and parses it back with the URL
 * constructor. Unlike the nullable serializer, bad input makes decoding fail instead of yielding
 * null.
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

object UrlAsStringSerializer : KSerializer<URL> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("URL", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: URL) {
        encoder.encodeString(value.toString())
    }

    override fun deserialize(decoder: Decoder): URL {
        val s = decoder.decodeString()
        // Any parse failure is rethrown as SerializationException with the offending text, and the
        // original exception is kept as its cause.
        return try { URL(s) } catch (t: Throwable) {
            throw SerializationException("Invalid URL: $s", t)
        }
    }
}
