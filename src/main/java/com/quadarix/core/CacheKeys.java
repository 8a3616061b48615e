/*
 * Builds the request URLs for the service's data, and these URLs also serve as cache keys. Each
 * URL is the data host's base, the API key, "/api/" and a section name, plus an optional query.
 * Because loaders key their caches by these strings, any change in parameter order or spelling
 * makes earlier cached data unreachable.
 */
package com.quadarix.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The urls of the service's data. A loader caches its data under its url, so each url is also
 * the key of that cache. All are on the data host, under the API key:
 * https://api.service.example/{apiKey}/api/{section}, with "lr" the content language and
 * "venue" the venue id where data is loaded per venue.
 */
final class CacheKeys
{
    private CacheKeys()
    {
    }

    private static String section( String apiKey, String section )
    {
        // Every builder except compose uses the fixed Gateway.DEFAULT_URL host.
        return Gateway.DEFAULT_URL + "/" + apiKey + "/api/" + section;
    }

    /**
     * The app config: {base}/{apiKey}/api/appconfig.
     */
    static String compose( String baseUrl, String apiKey )
    {
        // Only this URL takes its host from the caller.
        return baseUrl + "/" + apiKey + "/api/appconfig";
    }

    /**
     * A section's data in a language, for one venue:
     * {apiKey}/api/{section}?lr={language}&venue={venueId}. Without a language the data is the
     * same in all, and without a venue it is the whole solution's; the parameter is left out.
     */
    static String forSection( String apiKey, String section, String language, String venueId )
    {
        // Each present parameter adds "&name=value", and then the leading "&" is swapped for "?".
        // Example: language "en" with no venue gives "&lr=en", which becomes "?lr=en"; with
        // neither parameter, no query is added. The values are not URL-encoded.
        String query = ( language != null ? "&lr=" + language : "" ) + ( venueId != null ? "&venue=" + venueId : "" );
        return section( apiKey, section ) + ( query.isEmpty() ? "" : "?" + query.substring( 1 ) );
    }

    static String forBuildings( String apiKey, String language, String venueId )
    {
        return forSection( apiKey, "buildings", language, venueId );
    }

    static String forCategories( String apiKey, String language )
    {
        return forSection( apiKey, "categories", language, null );
    }

    /**
     * {apiKey}/api/{name}, limited to the given venues when there are any: "?venues=a,b".
     */
    static String buildUrl( String apiKey, Collection venueIds, String name )
    {
        String url = section( apiKey, name );
        if( venueIds != null && !venueIds.isEmpty() ) {
            List<String> ids = new ArrayList<>( venueIds.size() );
            for( Object id : venueIds ) {
                ids.add( String.valueOf( id ) );
            }
            // The ids keep the collection's iteration order, so the same set in a different order
            // gives a different key.
            url += "?venues=" + String.join( ",", ids );
        }
        return url;
    }

    /**
     * The locations of a venue (all when the venue is null) that the applied user roles may see:
     * "&appUserRoleIds=" lists the roles' keys.
     */
    static String createKey( String apiKey, String language, List roles, String venueId )
    {
        StringBuilder url = new StringBuilder( forSection( apiKey, "locations", language, venueId ) );
        if( roles != null && !roles.isEmpty() ) {
            // forSection adds "?" only when a language or venue was given, so the roles start the
            // query or join it.
            url.append( url.indexOf( "?" ) < 0 ? "?appUserRoleIds=" : "&appUserRoleIds=" );
            for( int i = 0; i < roles.size(); i++ ) {
                // Every entry must be an MPUserRole, or the cast throws ClassCastException. The
                // keys keep the list's order.
                url.append( i > 0 ? "," : "" ).append( ( (MPUserRole) roles.get( i ) ).getKey() );
            }
        }
        return url.toString();
    }
}
