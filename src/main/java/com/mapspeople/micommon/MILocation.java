/*
 * Carries everything the search code reads about one location: its identity, status flags, type,
 * categories, floor and geometry. Equality and hashing use the draw order alone, which lets the
 * service key maps by location.
 */
package com.mapspeople.micommon;

import java.util.EnumSet;
import java.util.List;

/**
 * A location as the location service indexes it. It is known by its own draw order, which the
 * service returns from a query.
 */
public final class MILocation
{
    /**
     * Key of the service's index; a second location with the same draw order replaces the first.
     */
    final int drawOrder;
    final int inheritedDrawOrder;
    final List<String> aliases;
    final List<Integer> categories;
    final EnumSet<MILocationStatus> status;
    final MIBaseType baseType;
    final List<MITextProperty> texts;
    final MIGeometry geometry;
    /**
     * A float floor, which the filter compares against its integer floor after widening.
     */
    final float floor;
    final int typeIndex;
    final int priority;
    final boolean buildingVisible;

    public MILocation( int drawOrder, int inheritedDrawOrder, List<String> aliases, List<Integer> categories,
                       EnumSet<MILocationStatus> status, MIBaseType baseType, List<MITextProperty> texts,
                       MIGeometry geometry, float floor, int typeIndex, int priority, boolean buildingVisible )
    {
        this.drawOrder = drawOrder;
        this.inheritedDrawOrder = inheritedDrawOrder;
        this.aliases = aliases;
        this.categories = categories;
        this.status = status;
        this.baseType = baseType;
        this.texts = texts;
        this.geometry = geometry;
        this.floor = floor;
        this.typeIndex = typeIndex;
        this.priority = priority;
        this.buildingVisible = buildingVisible;
    }

    /**
     * Two objects with the same draw order are equal whatever their other fields hold, so a map
     * keyed by location keeps only one of them.
     */
    @Override
    public boolean equals( Object o )
    {
        return o instanceof MILocation && ( (MILocation) o ).drawOrder == drawOrder;
    }

    @Override
    public int hashCode()
    {
        return drawOrder;
    }
}
