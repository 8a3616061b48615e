/*
 * Holds what the Live Data service reports as active. It is built by its Gson deserializer, which
 * fills the domain type list and the broker URL from a JSON object.
 */
package com.quadarix.livedata;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * The Live Data that is active for the API key, as the service gives it:
 * <pre>
 * {"domainTypes": ["availability", "occupancy"], "broker": "tcp://livedata.example:1883"}
 * </pre>
 * where "broker" is the server URI of the MQTT broker that publishes the updates.
 */
public class ActiveLiveDataModel
{
    private final List<String> domainTypes = new ArrayList<>();
    private String brokerUrl;

    /**
     * @return the domain types that have live data
     */
    public List<String> getDomainTypes()
    {
        // Returns the list itself, so changes made through it alter the model.
        return domainTypes;
    }

    String getBrokerUrl()
    {
        return brokerUrl;
    }

    static class ActiveLiveDataModelDeserializer implements JsonDeserializer<ActiveLiveDataModel>
    {
        @Override
        public ActiveLiveDataModel deserialize( JsonElement json, Type typeOfT, JsonDeserializationContext context )
        {
            // Throws IllegalStateException when the JSON is not an object.
            JsonObject o = json.getAsJsonObject();
            ActiveLiveDataModel model = new ActiveLiveDataModel();
            JsonElement types = o.get( "domainTypes" );
            // A missing or non-array domainTypes leaves the list empty; an element such as an
            // object or JSON null makes getAsString throw.
            if( types != null && types.isJsonArray() ) {
                for( JsonElement type : (JsonArray) types ) {
                    model.domainTypes.add( type.getAsString() );
                }
            }
            JsonElement broker = o.get( "broker" );
            // A missing or JSON-null broker leaves brokerUrl null.
            if( broker != null && !broker.isJsonNull() ) {
                model.brokerUrl = broker.getAsString();
            }
            return model;
        }
    }
}
