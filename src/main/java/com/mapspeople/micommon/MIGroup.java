/*
 * Holds a group's index, its aliases, its names as text properties and its status flags; the
 * location service keeps a copy of the list it is given.
 */
package com.mapspeople.micommon;

import java.util.EnumSet;
import java.util.List;

/**
 * A group that locations belong to (a category, a venue or a building), by its index.
 */
public final class MIGroup
{
    /**
     * Filters name categories by this index.
     */
    final int index;
    final List<String> aliases;
    final List<MITextProperty> names;
    final EnumSet<MILocationStatus> status;

    public MIGroup( int index, List<String> aliases, List<MITextProperty> names, EnumSet<MILocationStatus> status )
    {
        this.index = index;
        this.aliases = aliases;
        this.names = names;
        this.status = status;
    }
}
