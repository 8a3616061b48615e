/*
 * Groups locations into five lists by base type; the lists start empty, are never null, and the
 * getters are the only access to them.
 */
package com.quadarix.core.models;

import com.quadarix.core.MPLocation;

import java.util.ArrayList;
import java.util.List;

/**
 * The locations at a point, by base type.
 */
public class MPGeoCodeResult
{
    /**
     * The getters return these lists themselves, not copies, so whoever fills the result adds to
     * them through the getters.
     */
    private final List<MPLocation> areas = new ArrayList<>();
    private final List<MPLocation> rooms = new ArrayList<>();
    private final List<MPLocation> floors = new ArrayList<>();
    private final List<MPLocation> buildings = new ArrayList<>();
    private final List<MPLocation> venues = new ArrayList<>();

    public List<MPLocation> getAreas()
    {
        return areas;
    }

    public List<MPLocation> getRooms()
    {
        return rooms;
    }

    public List<MPLocation> getFloors()
    {
        return floors;
    }

    public List<MPLocation> getBuildings()
    {
        return buildings;
    }

    public List<MPLocation> getVenues()
    {
        return venues;
    }
}
