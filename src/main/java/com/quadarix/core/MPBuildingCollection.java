/*
 * Holds its own copy of the buildings given, so later changes to the caller's list do not reach
 * it, though all three getters hand out that inner list itself. Lookups walk the list in order and
 * return the first match. The static closest-building search works on any list passed to it.
 */
package com.quadarix.core;

import com.quadarix.core.models.MPLatLng;
import com.quadarix.core.models.MPLatLngBounds;

import java.util.ArrayList;
import java.util.List;

/**
 * The solution's buildings.
 */
public class MPBuildingCollection
{
    final List<MPBuilding> buildingList;

    MPBuildingCollection( List<MPBuilding> buildings )
    {
        this.buildingList = new ArrayList<>( buildings );
    }

    public List<MPBuilding> getBuildings()
    {
        return buildingList;
    }

    List<MPBuilding> getBuildingList()
    {
        return buildingList;
    }

    List<MPBuilding> iGetBuildings()
    {
        return buildingList;
    }

    /**
     * The building whose outline holds the point; null when none does.
     */
    public MPBuilding getBuilding( MPLatLng point )
    {
        for( MPBuilding building : buildingList ) {
            // Where outlines overlap, the building that comes first in the list is returned.
            if( building.contains( point ) ) {
                return building;
            }
        }
        return null;
    }

    /**
     * The building with the given administrative id, case-insensitive; null when there is none.
     */
    public MPBuilding getBuildingByAdminId( String administrativeId )
    {
        for( MPBuilding building : buildingList ) {
            // Buildings without an administrative id are skipped, and a null argument matches
            // none, so the result is then null.
            if( building.getAdministrativeId() != null && building.getAdministrativeId().equalsIgnoreCase( administrativeId ) ) {
                return building;
            }
        }
        return null;
    }

    public List<MPBuilding> getBuildingsInBounds( MPLatLngBounds bounds )
    {
        List<MPBuilding> result = new ArrayList<>();
        for( MPBuilding building : buildingList ) {
            // Each building tests its outline or anchor, as isInBounds decides, and the result
            // keeps the collection's order.
            if( building.isInBounds( bounds ) ) {
                result.add( building );
            }
        }
        return result;
    }

    /**
     * @return the building whose anchor is nearest the camera's target, or null when none has one
     */
    static MPBuilding getBuildingClosestToCameraTarget( MPLatLng target, List<MPBuilding> buildings )
    {
        MPBuilding closest = null;
        double closestDistance = Double.MAX_VALUE;
        for( MPBuilding building : buildings ) {
            if( building.getAnchor() != null ) {
                double distance = GeoMath.haversineDistance( target, building.getAnchor().getLatLng() );
                // Strictly less, so on a tie the earlier building stays; buildings without an
                // anchor are passed over.
                if( distance < closestDistance ) {
                    closest = building;
                    closestDistance = distance;
                }
            }
        }
        return closest;
    }

    /**
     * Releases each building's floor index.
     */
    void release()
    {
        // Each building rebuilds its floor index on its next lookup.
        for( MPBuilding building : buildingList ) {
            building.release();
        }
    }

    /**
     * True when both hold the same buildings by id, in the same order.
     */
    boolean isSameAs( MPBuildingCollection other )
    {
        if( other == null || other.buildingList.size() != buildingList.size() ) {
            return false;
        }
        for( int i = 0; i < buildingList.size(); i++ ) {
            String id = buildingList.get( i ).getId();
            // Compares ids at the same position, so [A, B] and [B, A] differ, and two null ids
            // count as equal.
            if( id == null ? other.buildingList.get( i ).getId() != null : !id.equals( other.buildingList.get( i ).getId() ) ) {
                return false;
            }
        }
        return true;
    }
}
