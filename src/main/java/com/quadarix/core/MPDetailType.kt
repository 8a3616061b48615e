/*
 * Lists the kinds of detail a location can carry, with the lowercase names used in JSON. The
 * SerializedName values, toString and fromString all use the same five strings, so each value
 * round-trips through Gson or through toString and fromString.
 */
package com.quadarix.core

import com.google.gson.annotations.SerializedName

enum class MPDetailType {
    @SerializedName("text")
    Text,

    @SerializedName("phone")
    Phone,

    @SerializedName("url")
    URL,

    @SerializedName("email")
    Email,

    @SerializedName("openinghours")
    OpeningHours;

    override fun toString(): String {
        return when (this) {
            Text -> "text"
            Phone -> "phone"
            URL -> "url"
            Email -> "email"
            OpeningHours -> "openinghours"
        }
    }

    companion object {
        /**
         * Matching is exact and case-sensitive. Any other string, or null, returns null rather
         * than throwing.
         */
        fun fromString(value: String?): MPDetailType? {
            return when (value) {
                "text" -> {
                    Text
                }
                "phone" -> {
                    Phone
                }
                "url" -> {
                    URL
                }
                "email" -> {
                    Email
                }
                "openinghours" -> {
                    OpeningHours
                }
                else -> null
            }
        }
    }
}
