package com.quadarix.mapbox.services.distancematrix

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.quadarix.core.MPDistanceMatrixResponse
import java.lang.reflect.Type

/**
 * A Mapbox Matrix answer as the SDK's distance matrix: a row for each origin with an element for
 * each destination.
 */
class DistanceMatrixResponse : MPDistanceMatrixResponse() {

    /**
     * Reads the Matrix API's JSON: "code" ("Ok" on success) and "durations" and "distances" in
     * seconds and meters, by origin and destination. A pair without a duration has no route
     * ("ZERO_RESULTS"); the others are "OK".
     */
    class DistanceMatrixResponseDeserializer : JsonDeserializer<DistanceMatrixResponse> {
        override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): DistanceMatrixResponse {
            val answer = json.asJsonObject
            val distances = answer.getAsJsonArray("distances")
            val rows = JsonArray()
            answer.getAsJsonArray("durations")?.forEachIndexed { origin, durations ->
                val elements = JsonArray()
                durations.asJsonArray.forEachIndexed { destination, duration ->
                    val distance = distances?.get(origin)?.asJsonArray?.get(destination)
                    elements.add(JsonObject().apply {
                        if (duration.isJsonNull) {
                            addProperty("status", "ZERO_RESULTS")
                        } else {
                            addProperty("status", "OK")
                            add("duration", JsonObject().apply { add("value", duration) })
                            distance?.takeUnless { it.isJsonNull }?.let { add("distance", JsonObject().apply { add("value", it) }) }
                        }
                    })
                }
                rows.add(JsonObject().apply { add("elements", elements) })
            }
            val code = answer.get("code")?.asString
            // A plain Gson, since this deserializer is the one registered for the class.
            return Gson().fromJson(JsonObject().apply {
                addProperty("status", if (code == "Ok") "OK" else code)
                add("rows", rows)
            }, DistanceMatrixResponse::class.java)
        }
    }
}
