/*
 * A Gson model of a solution as the service sends it, giving its languages, location types,
 * feature flags, settings and display rules. The wall and extrusion flags are boxed, so a missing
 * key stays null, and their getters read that as false. The primitive flags start at false as Java
 * fields. getConfig never returns null.
 */
package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A solution: its languages, location types, the map features it has and its settings.
 * <pre>
 * {"id": "...", "name": "...", "defaultLanguage": "en", "availableLanguages": ["en", "da"],
 *  "types": [MPPOIType...], "walls2D": true, "walls3D": false, "extrusions3D": false,
 *  "zoom22": false, "optionalFeature": false, "watermarkDisabled": false,
 *  "config": MPSolutionConfig}
 * </pre>
 * A missing flag means false.
 */
public class MPSolution
{
    @SerializedName( "id" )
    private String id;

    @SerializedName( "name" )
    private String name;

    @SerializedName( "defaultLanguage" )
    private String defaultLanguage;

    @SerializedName( "availableLanguages" )
    private List<String> availableLanguages;

    @SerializedName( "types" )
    private List<MPPOIType> types;

    /**
     * Boxed: null when the key is absent, which is2DWallsEnabled turns into false. walls3D and
     * extrusions3D work the same way.
     */
    @SerializedName( "walls2D" )
    private Boolean walls2D;

    @SerializedName( "walls3D" )
    private Boolean walls3D;

    @SerializedName( "extrusions3D" )
    private Boolean extrusions3D;

    @SerializedName( "zoom22" )
    private boolean zoom22;

    @SerializedName( "optionalFeature" )
    private boolean optionalFeature;

    @SerializedName( "watermarkDisabled" )
    private boolean watermarkDisabled;

    @SerializedName( "config" )
    private MPSolutionConfig config;

    @SerializedName( "displayRules" )
    private List<MPImmutableDisplayRule> displayRules;

    public String getDefaultLanguage()
    {
        return defaultLanguage;
    }

    public List<String> getAvailableLanguages()
    {
        return availableLanguages;
    }

    /**
     * Ignores case: "EN" is there when "en" is.
     */
    public boolean hasLanguage( String language )
    {
        // A null language, or a solution with no language list, gives false rather than an error.
        // For example, the list ["en","da"] with "DA" gives true.
        if( availableLanguages != null && language != null ) {
            for( String available : availableLanguages ) {
                if( available.equalsIgnoreCase( language ) ) {
                    return true;
                }
            }
        }
        return false;
    }

    public List<MPPOIType> getTypes()
    {
        return types;
    }

    public Boolean is2DWallsEnabled()
    {
        // Boolean.TRUE.equals maps null and false alike to false, so the boxed result is never
        // null.
        return Boolean.TRUE.equals( walls2D );
    }

    public Boolean is3DWallsEnabled()
    {
        return Boolean.TRUE.equals( walls3D );
    }

    public Boolean is3DExtrusionsEnabled()
    {
        return Boolean.TRUE.equals( extrusions3D );
    }

    public boolean isZoom22Enabled()
    {
        return zoom22;
    }

    public boolean isOptionalFeatureEnabled()
    {
        return optionalFeature;
    }

    public boolean isWatermarkDisabled()
    {
        return watermarkDisabled;
    }

    /**
     * @return the settings; defaults when the service gave none
     */
    public MPSolutionConfig getConfig()
    {
        // When config is null, a new default object is made on every call, so changes made to it
        // are not kept.
        return config != null ? config : new MPSolutionConfig();
    }

    /**
     * @return the solution's display rules: "main", the solution rules and the named ones
     */
    List<MPImmutableDisplayRule> getDisplayRules()
    {
        // Returns the live list, not a copy. It is null when the JSON had no "displayRules" key.
        return displayRules;
    }
}
