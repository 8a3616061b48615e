/*
 * Pairs a data set id with the venue ids to keep offline. The constructor copies the venue list,
 * so later changes to the caller's list do not reach it, and a null list becomes an empty one.
 */
package com.quadarix.core;

import java.util.ArrayList;
import java.util.List;

/**
 * A data set kept on the device for offline use: the data of an API key, all of it or that of
 * some venues.
 */
public class MPDataSetCache
{
    private final String dataSetId;
    private final List<String> venueIds;
    MPDataSetCache( String dataSetId, List<String> venueIds )
    {
        this.dataSetId = dataSetId;
        this.venueIds = venueIds != null ? new ArrayList<>( venueIds ) : new ArrayList<>();
    }

    public String getDataSetId()
    {
        return dataSetId;
    }

    /**
     * @return the venues kept; empty when the whole data set is
     */
    List<String> getVenueIds()
    {
        return venueIds;
    }
}
