/*
 * Collection helpers; asImmutableList copies the list first so that later changes to the source
 * never show through.
 */
package com.quadarix.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Helpers for collections handed to apps.
 */
final class CollectionUtils
{
    private CollectionUtils()
    {
    }

    /**
     * @return a copy of the list that cannot be changed
     */
    static <T> List<T> asImmutableList( List<T> list )
    {
        return Collections.unmodifiableList( new ArrayList<>( list ) );
    }
}
