/*
 * A Gson target for a distance matrix answer: a top-level status and rows, where each row holds
 * elements with their own status, distance and duration. Only getters are offered.
 */
package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A distance matrix: one row per origin, one element per destination in each row.
 */
public class MPDistanceMatrixResponse {

    @SerializedName("status")
    private String status;

    @SerializedName("rows")
    private List<Row> rows;

    /**
     * @return "OK", or the reason that no matrix was made
     */
    public String getStatus() {
        return status;
    }

    public List<Row> getRows() {
        return rows;
    }

    /**
     * rows.get(i).getElements().get(j) is the way from origin i to destination j, so two origins
     * and three destinations give two rows of three elements.
     */
    public static class Row {
        @SerializedName("elements")
        private List<DistanceMatrixElement> elements;

        public List<DistanceMatrixElement> getElements() {
            return elements;
        }
    }

    /**
     * The way from one origin to one destination.
     */
    public static class DistanceMatrixElement {
        @SerializedName("status")
        private String status;

        /**
         * Distance and duration come from the same element, so a caller checks that element's
         * status before reading either.
         */
        @SerializedName("distance")
        private MPRouteProperty distance;

        @SerializedName("duration")
        private MPRouteProperty duration;

        /**
         * @return "OK", or the reason that no way was found
         */
        public String getStatus() {
            return status;
        }

        /**
         * @return the distance in meters, or null where no way was found
         */
        public MPRouteProperty getDistance() {
            return distance;
        }

        /**
         * @return the duration in seconds, or null where no way was found
         */
        public MPRouteProperty getDuration() {
            return duration;
        }
    }
}
