/*
 * Describes a location search by optional text and optional nearby point, and scores how well a
 * location's text matches. rank lowers the query text and each candidate text with the root
 * locale, then does a substring test over the location's texts and then its aliases. Only the text
 * half is scored here; the point is only stored.
 */
package com.mapspeople.micommon;

/**
 * What a location query looks for and ranks by: a text that one of the location's texts or
 * aliases holds, ignoring case (a match in an earlier text, such as the name, comes first), and a
 * point to be near (the nearest location comes first).
 */
public final class MIQuery
{
    final String text;
    final MICoordinate near;

    public MIQuery( String text, MICoordinate near )
    {
        this.text = text;
        this.near = near;
    }

    public MIQuery( MICoordinate near )
    {
        this( null, near );
    }

    /**
     * Where the text stands among the location's texts and then its aliases, or -1 where it
     * stands in none; every location matches a query without text, at 0.
     */
    int rank( MILocation location )
    {
        if( text == null || text.isEmpty() ) {
            return 0;
        }
        // Root-locale lowering keeps case folding the same on every device locale, so "I" always
        // matches "i".
        String wanted = text.toLowerCase( java.util.Locale.ROOT );
        int rank = 0;
        for( MITextProperty property : location.texts == null ? java.util.Collections.<MITextProperty>emptyList() : location.texts ) {
            if( property.value != null && property.value.toLowerCase( java.util.Locale.ROOT ).contains( wanted ) ) {
                return rank;
            }
            // Each text that fails adds one, so the rank is the index of the first matching text.
            rank++;
        }
        // The rank is not raised in this loop, so every alias match gets the same rank, the number
        // of texts. With two texts and an alias "Cafe", the query "caf" ranks 2 when neither text
        // holds it.
        for( String alias : location.aliases == null ? java.util.Collections.<String>emptyList() : location.aliases ) {
            if( alias != null && alias.toLowerCase( java.util.Locale.ROOT ).contains( wanted ) ) {
                return rank;
            }
        }
        return -1;
    }
}
