/*
 * Gson reads the gateway's answer into these two fields, each null when its key is missing.
 * HttpRequest compares a request's scheme and host with DEFAULT_URL as exact text to decide
 * whether to put url in its place.
 */
package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

/**
 * Where a solution's data is served from, as the gateway answers for its API key:
 * {"url": "https://api.service.example", "authDetails": {"issuer": "...", "clientId": "..."}}.
 * Both fields may be missing.
 */
public class Gateway
{
    /**
     * The data host that the SDK's urls name; a gateway url takes its place.
     */
    static final String DEFAULT_URL = "https://api.service.example";

    @SerializedName( "url" )
    private String url;

    @SerializedName( "authDetails" )
    private Map<String, String> authDetails;

    String getUrl()
    {
        return url;
    }

    Map<String, String> getAuthDetails()
    {
        return authDetails;
    }
}
