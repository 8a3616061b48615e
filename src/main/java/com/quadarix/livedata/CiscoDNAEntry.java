/*
 * Wraps one JSON object from Cisco DNA Spaces; its Gson deserializer builds it.
 */
package com.quadarix.livedata;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;

/**
 * An entry of Cisco DNA Spaces data, kept as the JSON object that it came as.
 */
public class CiscoDNAEntry
{
    private final JsonObject json;

    CiscoDNAEntry( JsonObject json )
    {
        this.json = json;
    }

    static class CiscoDNAEntryDeserializer implements JsonDeserializer<CiscoDNAEntry>
    {
        @Override
        public CiscoDNAEntry deserialize( JsonElement json, Type typeOfT, JsonDeserializationContext context )
        {
            // Anything other than an object, such as an array, a primitive or JSON null, yields
            // null instead of an exception.
            return json.isJsonObject() ? new CiscoDNAEntry( json.getAsJsonObject() ) : null;
        }
    }
}
