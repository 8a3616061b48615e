/*
 * Fills {name} placeholders in a URL template with values from a map, in one regex pass. The
 * template is given at construction or through setTemplate, and must be set before generate.
 */
package com.quadarix.core;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A url with {name} placeholders, filled in from a map of values. Values go in as they are; a
 * name with no value leaves an empty string.
 */
public class MPUriTemplate
{
    /**
     * Matches a brace, any run of characters other than '}', and a closing brace. Group 1 is the
     * name, so "{}" gives an empty name.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile( "\\{([^}]*)\\}" );

    private String template;

    public MPUriTemplate()
    {
    }

    public MPUriTemplate( String template )
    {
        this.template = template;
    }

    public void setTemplate( String template )
    {
        this.template = template;
    }

    /**
     * Example: "https://host/{id}/api" with id "abc" gives "https://host/abc/api".
     */
    public String generate( Map<String, String> values )
    {
        Matcher matcher = PLACEHOLDER.matcher( template );
        StringBuffer url = new StringBuffer();
        while( matcher.find() ) {
            String value = values.get( matcher.group( 1 ) );
            // quoteReplacement keeps '$' and '\' in a value literal; appendReplacement would
            // otherwise read them as group references.
            matcher.appendReplacement( url, Matcher.quoteReplacement( value != null ? value : "" ) );
        }
        matcher.appendTail( url );
        return url.toString();
    }
}
