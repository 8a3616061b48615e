/*
 * Converts LanneLioUnknownSearchItem to and from a JSON object by hand, working on JsonElement
 * trees rather than on the descriptor's element indices. Deserialization reads the whole object
 * and then pulls name, entity, the optional externalId and id, turning a numeric id into its
 * decimal string. Serialization builds the matching object and leaves out externalId when it is
 * null. In both directions the entity sub-object is handed to the Entity class's own serializer
 * through the active Json instance, and any format other than JSON is rejected with
 * SerializationException.
 */
package com.lannelio.fplan.jsInteraction.serialization

import com.lannelio.fplan.jsInteraction.model.LanneLioUnknownSearchItem
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * Deserializes [LanneLioUnknownSearchItem] from a JSON object in this layout:
 *
 * {
 *   "id": "482157",                // String or Number → always stored as String
 *   "name": "Vendor-42",
 *   "externalId": "80 c",          // optional; null if absent
 *   "entity": {
 *     "type": "Vendor"
 *   }
 * }
 */
object LanneLioUnknownSearchItemSerializer : KSerializer<LanneLioUnknownSearchItem> {
    /**
     * Only metadata for the framework: deserialize and serialize never consult it, so it has to be
     * kept in line with the keys they read and write by hand.
     */
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("LanneLioUnknownSearchItem") {
        element(KEY_ID,         String.serializer().descriptor)
        element(KEY_NAME,       String.serializer().descriptor)
        element(KEY_EXTERNAL_ID, String.serializer().descriptor, isOptional = true)
        element(KEY_ENTITY,     buildClassSerialDescriptor("Entity") {
            element(KEY_ENTITY_TYPE, String.serializer().descriptor)
        })
    }

    override fun deserialize(decoder: Decoder): LanneLioUnknownSearchItem {
        val jsonDecoder = decoder as? JsonDecoder
            ?: throw SerializationException("LanneLioUnknownSearchItem can be deserialized only from JSON")
        // The whole object is buffered first, so the fields can be read in any order; a root that
        // is not an object fails here inside jsonObject.
        val root = jsonDecoder.decodeJsonElement().jsonObject

        // 1) name
        val name = root[KEY_NAME]?.jsonPrimitive?.content ?: throw SerializationException("Missing '$KEY_NAME'")

        // 2) entity
        val entityJson = root[KEY_ENTITY] ?: throw SerializationException("Missing '$KEY_ENTITY'")
        // Decoding through the decoder's own Json instance applies the same configuration to the
        // nested entity as to the outer object.
        val parsedEntity = jsonDecoder.json.decodeFromJsonElement(LanneLioUnknownSearchItem.Entity.serializer(), entityJson)

        // 3) externalId (optional)
        val rawExternalId = root[KEY_EXTERNAL_ID]?.jsonPrimitive?.contentOrNull

        // 4) id (String or Number)
        val idPrim = root[KEY_ID] as? JsonPrimitive
            ?: throw SerializationException("Invalid or missing '$KEY_ID'")
        // For example, "482157" is kept as is, 482157 becomes "482157", and 4.5 or a JSON null has
        // no long value and throws.
        val idString = if (idPrim.isString) {
            idPrim.content
        } else {
            idPrim.longOrNull?.toString()
                ?: throw SerializationException("Invalid numeric '$KEY_ID': $idPrim")
        }

        return LanneLioUnknownSearchItem(
            id         = idString,
            name       = name,
            externalId = rawExternalId,
            entity     = parsedEntity
        )
    }

    override fun serialize(encoder: Encoder, value: LanneLioUnknownSearchItem) {
        val jsonEncoder = encoder as? JsonEncoder
            ?: throw SerializationException("LanneLioUnknownSearchItem can be serialized only to JSON")

        val obj = buildJsonObject {
            put(KEY_ID,   JsonPrimitive(value.id))
            put(KEY_NAME, JsonPrimitive(value.name))
            // A null externalId omits the key, and the deserializer reads an absent key back as
            // null, so a round trip keeps it null.
            value.externalId?.let {
                put(KEY_EXTERNAL_ID, JsonPrimitive(it))
            }
            put(
                KEY_ENTITY,
                jsonEncoder.json.encodeToJsonElement(
                    LanneLioUnknownSearchItem.Entity.serializer(),
                    value.entity
                )
            )
        }
        // A numeric id read in earlier is written back out as a JSON string, because id is stored
        // only as text.
        jsonEncoder.encodeJsonElement(obj)
    }

    /**
     * These keys are shared by the descriptor, deserialize and serialize, so renaming one changes
     * the wire format in both directions.
     */
    private const val KEY_ID          = "id"
    private const val KEY_NAME        = "name"
    private const val KEY_EXTERNAL_ID = "externalId"
    private const val KEY_ENTITY      = "entity"
    private const val KEY_ENTITY_TYPE = "type"
}
