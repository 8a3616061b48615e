/*
 * Copies the given list once; both getters then return that same inner list, so a change made
 * through one shows through the other.
 */
package com.quadarix.core;

import java.util.ArrayList;
import java.util.List;

/**
 * The solution's categories.
 */
public class MPCategoryCollection
{
    private final List<MPCategory> categories;

    MPCategoryCollection( List<MPCategory> categories )
    {
        this.categories = new ArrayList<>( categories );
    }

    public List<MPCategory> getCategories()
    {
        return categories;
    }

    List<MPCategory> iGetCategories()
    {
        return categories;
    }
}
