/*
 * Keeps compiled patterns in static fields, which callers can share across threads since Pattern
 * objects are immutable. The label tokens escape their braces so they match literal text such as
 * "{{name}}".
 */
package com.quadarix.core;

import java.util.regex.Pattern;

/**
 * Patterns the SDK matches text against.
 */
final class MPConstants
{
    /**
     * Image URLs of the service, which can send an image at the size asked for.
     */
    static final Pattern IMAGE_ENDPOINT = Pattern.compile( "^https://app\\.service\\.example/.*" );

    /**
     * The token in a display rule's label that stands for the location's name.
     */
    static final Pattern NAME_TOKEN_PATTERN = Pattern.compile( "\\{\\{name\\}\\}" );

    /**
     * The token in a display rule's label that stands for the location's external id.
     */
    static final Pattern EXTERNAL_ID_TOKEN_PATTERN = Pattern.compile( "\\{\\{externalId\\}\\}" );

    private MPConstants()
    {
    }
}
