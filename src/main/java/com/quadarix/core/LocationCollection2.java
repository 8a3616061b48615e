package com.quadarix.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * The LocationCollection2 class is a helper class that contains a list of added locations and a list of updated locations.
 * It provides functionality to update the lists, initialize locations, find deleted locations, and perform other operations
 * related to managing a collection of locations.
 **/
final class LocationCollection2 {

    /**
     * Not final; the constructor sets it to a copy of the caller's list, which a later update()
     * clears in place.
     */
    private List addedLocations = new ArrayList<>();
    private final List updatedLocations = new ArrayList<>();
    private final List deletedLocations = new ArrayList<>();
    /**
     * Maps location id to location. Ids from updatedLocations are put after addedLocations, so on
     * a duplicate id the updated entry wins.
     */
    private final HashMap locationsIdMap = new HashMap<>();

    /**
     * Constructs a new {@code LocationCollection2} object with the provided list of {@link MPLocation} locations.
     * Initializes the locations, sets the initial locations as added locations, and builds a map of location IDs to their corresponding MPLocation objects.
     *
     * @param locations A list of {@link MPLocation} locations to be used in the {@link MPLocation} location collection.
     */
    LocationCollection2(List locations) {
        // Locations are initialized before they are stored or indexed by id.
        initializeLocations(locations);
        setAddedLocations(locations);
        rebuildIdMap();
    }

    /**
     * Sets a list of {@link MPLocation} locations as the content of the addedLocations collection.
     *
     * @param locations A list of {@link MPLocation} locations to be used to set as content of the addedLocations collection.
     */
    private void setAddedLocations( List locations ) {
        addedLocations = new ArrayList<>( locations );
    }


    /**
     * Rebuilds the map of location IDs to their corresponding {@link MPLocation} objects.
     * The method clears the existing {@code locationsIdMap}.
     * It populates the map with {@link MPLocation} objects from the {@code addedLocations} and {@code updatedLocations} collections,
     * using their respective location IDs as keys.
     */
    private void rebuildIdMap() {
        locationsIdMap.clear();

        for( MPLocation location : (List<MPLocation>) addedLocations ) {
            locationsIdMap.put( location.getLocationId(), location );
        }
        for( MPLocation location : (List<MPLocation>) updatedLocations ) {
            locationsIdMap.put( location.getLocationId(), location );
        }
    }

    /**
     * Returns a list of locations that have been added to the collection.
     *
     * @return A list {@link MPLocation} locations that have been added to the collection.
     */
    List getAddedLocations( ) {
        return addedLocations;
    }


    /**
     * Returns a list of {@link MPLocation} locations that have been updated in the collection.
     *
     * @return A list {@link MPLocation} locations that have been updated in the collection.
     */
    List getUpdatedLocations( ) {
        return updatedLocations;
    }

    /**
     * Updates the list of locations based on the provided content list.
     * The method clears the existing addedLocations, deletedLocations, and updatedLocations collections.
     * It then initializes the content of the locations using the provided content list.
     * The method separates the incoming locations into classified categories (added, updated, and deleted).
     * It finally rebuilds the locationsIdMap map to reflect the current set of locations.
     *
     * @param content A list of updated {@link MPLocation} locations.
     * @see #initializeLocations(List)
     * @see #classifyLocations(List)
     * @see #findDeletedLocations(List)
     * @see #rebuildIdMap()
     */
    void update( List content ) {
        // The lists are cleared, but locationsIdMap is not cleared until rebuildIdMap(). This lets
        // classifyLocations and findDeletedLocations still look up the previous ids. Moving
        // rebuildIdMap earlier would make every incoming location count as added and nothing count
        // as deleted.
        addedLocations.clear();
        deletedLocations.clear();
        updatedLocations.clear();
        initializeLocations( content );
        classifyLocations( content );
        findDeletedLocations( content );
        // Ids missing from content are dropped from the map here, so the map only ever holds the
        // latest added and updated locations.
        rebuildIdMap();
    }

    /**
     * Initializes all locations in the provided list.
     *
     * @param list A list of locations to be initialized.
     */
    private void initializeLocations( List list ) {

        for( MPLocation location : (List<MPLocation>) list ) {
            location.initialize();
        }
    }


    /**
     * Finds deleted locations in the location collection by comparing against the provided list of current locations.
     *
     * @param current A list of current {@link MPLocation} locations.
     */
    private void findDeletedLocations( List current ) {
        // Only previous map entries are checked. An entry is reported as deleted only when neither
        // the incoming list nor addedLocations contains it, compared with equals. Only the id is
        // kept, not the location.
        for( MPLocation currentLocation : (Collection<MPLocation>) locationsIdMap.values() ) {
            if( !current.contains( currentLocation ) ) {
                if( !addedLocations.contains( currentLocation ) ) {
                    deletedLocations.add( currentLocation.getLocationId() );
                }
            }
        }
    }

    /**
     * Returns a list of deleted locations by their location IDs.
     *
     * @return A list of deleted locations by their locationID.
     */
    List getDeletedLocations( ) {
        return deletedLocations;
    }


    /**
     * Classifies locations based on the provided list of incoming locations.
     * The method iterates over the incoming list and checks if each location already exists in the locationsIdMap map.
     * If the location is already present, it is considered an updated location and is copied to the corresponding location in the map.
     * If the location is not present, it is considered an added location and added to the addedLocations list.
     *
     * @param incoming The list of new {@link MPLocation} items to be classified.
     * @see #updatedLocations
     * @see #addedLocations
     */
    private void classifyLocations( List incoming ) {

        for( MPLocation newLocation : (List<MPLocation>) incoming ) {
            // Matching is by location id against the previous map.
            MPLocation oldLocation = (MPLocation) locationsIdMap.get( newLocation.getLocationId() );
            if( oldLocation != null ) {
                // updated location
                oldLocation.copyFrom( newLocation );
                updatedLocations.add( oldLocation );
            } else {
                // new location
                addedLocations.add( newLocation );
            }
        }
    }

    @Override
    public String toString( ) {
        return "LocationCollection{" +
                "mAddedLocations=" + addedLocations +
                ", mUpdatedLocations=" + updatedLocations +
                ", mDeletedLocations=" + deletedLocations +
                ", mLocationsIdMap=" + locationsIdMap +
                '}';
    }
}
