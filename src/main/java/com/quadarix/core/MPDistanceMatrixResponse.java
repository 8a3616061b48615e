package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The service's distance matrix: one row per origin, one element per destination.
 * <pre>
 * {"status": "OK", "rows": [{"elements": [{"status": "OK", "distance": {"value": 120},
 *  "duration": {"value": 95}}]}]}
 * </pre>
 * Distances are in meters and durations in seconds; an element that has no route has status
 * "ZERO_RESULTS".
 */
public class MPDistanceMatrixResponse
{
    @SerializedName( "status" )
    private String status;

    @SerializedName( "rows" )
    private List<Row> rows;

    public String getStatus()
    {
        return status != null ? status : "";
    }

    public List<Row> getRows()
    {
        return rows;
    }

    public static class Row
    {
        @SerializedName( "elements" )
        private List<DistanceMatrixElement> elements;

        public List<DistanceMatrixElement> getElements()
        {
            return elements;
        }
    }

    public static class DistanceMatrixElement
    {
        @SerializedName( "status" )
        private String status;

        public String getStatus()
        {
            return status != null ? status : "";
        }
    }
}
