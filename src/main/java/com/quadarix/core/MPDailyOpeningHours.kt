/*
 * Holds one day's opening hours as deserialized by Gson. Setters are private, so values come only
 * from parsing, and toString gives a readable summary.
 */
package com.quadarix.core

import com.google.gson.annotations.SerializedName

class MPDailyOpeningHours internal constructor() {

    @SerializedName("closedAllDay")
    var closedAllDay: Boolean? = null
        private set

    @SerializedName("startTime")
    var startTime: String? = null
        private set

    @SerializedName("endTime")
    var endTime: String? = null
        private set

    override fun toString(): String {
        // Only an explicit true counts as closed. Null falls through, and missing times print as
        // "null".
        return if (closedAllDay == true) {
            "Closed all day"
        } else {
            "Open from $startTime to $endTime"
        }
    }
}
