/*
 * Holds one live update parsed from the service's JSON by the nested deserializer, and turns its
 * loosely typed properties map into typed property objects. The deserializer reads the string
 * fields, converts the timestamp to epoch milliseconds and copies the properties object into a
 * map, which the getters then read by key. A missing or non-numeric number reads as zero, and a
 * missing flag reads as false.
 */
package com.quadarix.livedata;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.quadarix.core.MPPoint;

import java.lang.reflect.Type;
import java.time.OffsetDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The latest live data of one domain type for one location, as the service sends it:
 * <pre>
 * {"id": "&lt;location id&gt;", "dataSetId": "…", "buildingId": "…", "floorId": "…",
 *  "domainType": "occupancy", "timestamp": "2026-01-01T10:00:00.000Z", "properties": {"nrOfPeople": 3}}
 * </pre>
 * The timestamp is ISO 8601 with a zone, or milliseconds since the epoch.
 */
public class LiveUpdate
{
    private String id;
    private String dataSetId;
    private String buildingId;
    private String floorId;
    private String domainType;
    private long timestamp;
    /**
     * Starts empty so the getters work when the JSON has no properties object; the deserializer
     * replaces it when there is one.
     */
    private Map<String, Object> properties = new HashMap<>();

    /**
     * @return the id of the location that the update is about
     */
    public String getId()
    {
        return id;
    }

    String getDataSetId()
    {
        return dataSetId;
    }

    String getBuildingId()
    {
        return buildingId;
    }

    String getFloorId()
    {
        return floorId;
    }

    public String getDomainType()
    {
        return domainType;
    }

    /**
     * @return when the data last changed, in milliseconds since the epoch
     */
    public long getLastModifiedTimestamp()
    {
        return timestamp;
    }

    /**
     * @return the value of a property of the update, or null
     */
    public Object getLiveValueForKey( String key )
    {
        return properties.get( key );
    }

    public AvailabilityProperty getAvailabilityProperty()
    {
        // Only a JSON boolean true counts as available; a missing key, the string "true" or any
        // other value gives false.
        return new AvailabilityProperty( Boolean.TRUE.equals( properties.get( "available" ) ) );
    }

    public OccupancyProperty getOccupancyProperties()
    {
        // The cast to int truncates toward zero, so 2.9 becomes 2 and a missing count becomes 0.
        return new OccupancyProperty( (int) number( "nrOfPeople" ) );
    }

    public TemperatureProperty getTemperatureProperty()
    {
        // The unit stays null when absent, which TemperatureProperty shows as Celsius; when
        // present it must be a JSON string for the cast to succeed.
        return new TemperatureProperty( number( "temperature" ), (String) properties.get( "unit" ) );
    }

    public CO2Property getCO2Property()
    {
        return new CO2Property( number( "ppm" ) );
    }

    public HumidityProperty getHumidityProperty()
    {
        return new HumidityProperty( number( "relativeHumidity" ) );
    }

    public CountProperty getCountProperty()
    {
        return new CountProperty( (int) number( "count" ) );
    }

    /**
     * The position is a GeoJSON point, "geometry", with the floor index, "floorIndex".
     */
    public PositionProperty getPositionProperty()
    {
        Object geometry = properties.get( "geometry" );
        // A geometry that is missing or is not an object leaves the coordinates null.
        List<?> coordinates = geometry instanceof Map ? (List<?>) ( (Map<?, ?>) geometry ).get( "coordinates" ) : null;
        int floorIndex = (int) number( "floorIndex" );
        // GeoJSON lists longitude first, so index 1, the latitude, is passed first and index 0,
        // the longitude, second. With no geometry or fewer than two coordinates the point is null,
        // but the floor index is still reported.
        MPPoint point = coordinates != null && coordinates.size() >= 2
                ? new MPPoint( ( (Number) coordinates.get( 1 ) ).doubleValue(), ( (Number) coordinates.get( 0 ) ).doubleValue(), floorIndex )
                : null;
        return new PositionProperty( point, floorIndex );
    }

    private double number( String key )
    {
        Object value = properties.get( key );
        // A missing value and any non-numeric value, including a numeric string such as "3", read
        // as 0, so these getters cannot tell an absent property from a real zero.
        return value instanceof Number ? ( (Number) value ).doubleValue() : 0;
    }

    static class LiveUpdateDeserializer implements JsonDeserializer<LiveUpdate>
    {
        /**
         * A TypeToken keeps the generic type at runtime, so Gson builds a HashMap of string keys
         * rather than working from a raw type.
         */
        private static final Type PROPERTIES_TYPE = new TypeToken<HashMap<String, Object>>() {}.getType();

        @Override
        public LiveUpdate deserialize( JsonElement json, Type typeOfT, JsonDeserializationContext context )
        {
            JsonObject o = json.getAsJsonObject();
            LiveUpdate update = new LiveUpdate();
            update.id = string( o, "id" );
            update.dataSetId = string( o, "dataSetId" );
            update.buildingId = string( o, "buildingId" );
            update.floorId = string( o, "floorId" );
            update.domainType = string( o, "domainType" );

            // A missing, null or non-primitive timestamp leaves the field at 0. A number is taken
            // as epoch milliseconds. A string must parse as an OffsetDateTime, so one without a
            // zone offset throws, and the whole update fails as a JsonParseException.
            JsonElement timestamp = o.get( "timestamp" );
            if( timestamp != null && timestamp.isJsonPrimitive() ) {
                try {
                    update.timestamp = timestamp.getAsJsonPrimitive().isNumber() ? timestamp.getAsLong()
                            : OffsetDateTime.parse( timestamp.getAsString() ).toInstant().toEpochMilli();
                } catch ( RuntimeException e ) {
                    throw new JsonParseException( "Bad live update timestamp: " + timestamp, e );
                }
            }

            // A properties value that is absent or is not an object keeps the empty map.
            if( o.has( "properties" ) && o.get( "properties" ).isJsonObject() ) {
                update.properties = context.deserialize( o.get( "properties" ), PROPERTIES_TYPE );
            }
            return update;
        }

        private static String string( JsonObject o, String key )
        {
            JsonElement e = o.get( key );
            // getAsString turns a JSON number into its text, so an id sent as 42 reads as "42"; an
            // object or array value throws.
            return e == null || e.isJsonNull() ? null : e.getAsString();
        }
    }
}
