/*
 * Gson fills the map from "appSettings"; the getter returns that map itself, or null when the JSON
 * lacks it.
 */
package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

/**
 * The app settings of a solution, as text by name: {"appSettings": {"title": "..."}}.
 */
public class MPAppConfig
{
    @SerializedName( "appSettings" )
    private Map<String, String> appSettings;

    public Map<String, String> getAppSettings()
    {
        return appSettings;
    }
}
