/*
 * Turns JSON text, or a stream read as UTF-8, into SDK objects through one shared Gson that knows
 * the SDK's geometry and location deserializers. Adapters sit in a class-wide map, and the Gson is
 * built from that map lazily on the first parse. Adding an adapter drops the Gson, so the next
 * parse rebuilds it with every adapter.
 */
package com.quadarix.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Parses the service's JSON into the SDK's classes, with the SDK's own type adapters.
 */
public final class MPJsonParser
{
    /**
     * Insertion order is kept, so adapters reach the GsonBuilder in the order they were added.
     * Adding a type again replaces its adapter but keeps its place.
     */
    private static final Map<Type, Object> adapters = new LinkedHashMap<>();
    private static Gson gson;

    static {
        // One deserializer instance serves both MPGeometry and MPPoint.
        MPGeometry.GeometryDeserializer geometry = new MPGeometry.GeometryDeserializer();
        adapters.put( MPGeometry.class, geometry );
        adapters.put( MPPoint.class, geometry );
        adapters.put( MPLocation.class, new MPLocation.MPLocationDeserializer() );
    }

    private MPJsonParser()
    {
    }

    /**
     * Adds a Gson adapter (serializer, deserializer or TypeAdapter) for a type.
     */
    public static synchronized void registerTypeAdapter( Type type, Object adapter )
    {
        adapters.put( type, adapter );
        // Drops the cached Gson so the next gson() call builds one that includes this adapter;
        // both methods lock the class, so a rebuild never runs halfway through a put.
        gson = null;
    }

    private static synchronized Gson gson()
    {
        if( gson == null ) {
            GsonBuilder builder = new GsonBuilder();
            for( Map.Entry<Type, Object> entry : adapters.entrySet() ) {
                builder.registerTypeAdapter( entry.getKey(), entry.getValue() );
            }
            gson = builder.create();
        }
        return gson;
    }

    /**
     * @return the parsed object, or null for empty input
     */
    public static <T> T parse( String json, Type type )
    {
        return json == null ? null : gson().fromJson( json, type );
    }

    public static <T> T parse( InputStream stream, Type type )
    {
        return stream == null ? null : gson().fromJson( new InputStreamReader( stream, StandardCharsets.UTF_8 ), type );
    }
}
