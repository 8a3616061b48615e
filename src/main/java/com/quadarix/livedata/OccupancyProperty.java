/*
 * Carries the people count read from an update's "nrOfPeople" property, which is 0 when that
 * property is missing.
 */
package com.quadarix.livedata;

/**
 * How many people are in a location.
 */
public class OccupancyProperty
{
    private final int noOfPeople;

    OccupancyProperty( int noOfPeople )
    {
        this.noOfPeople = noOfPeople;
    }

    public int getNoOfPeople()
    {
        return noOfPeople;
    }
}
