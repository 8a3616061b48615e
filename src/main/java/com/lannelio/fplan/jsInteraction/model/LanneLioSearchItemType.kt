/*
 * Wraps booth, exhibitor, category and schedule search results, plus an unknown fallback, behind
 * one sealed type that exposes a string id, a name and an optional external id. Each subclass
 * reads these values from the model it wraps. RawType gives each variant a tag, and can parse that
 * tag from text. The rawType property maps an instance back to its tag. JSON reading and writing
 * is handed to the serializer named in the annotation.
 */
package com.lannelio.fplan.jsInteraction.model

import com.lannelio.fplan.jsInteraction.serialization.LanneLioSearchItemTypeSerializer
import kotlinx.serialization.Serializable

@Serializable(with = LanneLioSearchItemTypeSerializer::class)
public sealed class LanneLioSearchItemType {
    public abstract val id: String
    public abstract val name: String
    public abstract val externalId: String?

    public data class Booth(public val booth: LanneLioBooth) : LanneLioSearchItemType() {
        // The id is turned into text with toString, so every variant exposes a String id whatever
        // type the wrapped model uses.
        override val id: String get() = booth.id.toString()
        override val name: String get() = booth.name
        override val externalId: String? get() = booth.externalId
    }

    public data class Exhibitor(public val exhibitor: LanneLioExhibitor) : LanneLioSearchItemType() {
        override val id: String get() = exhibitor.id.toString()
        override val name: String get() = exhibitor.name
        override val externalId: String? get() = exhibitor.externalId
    }

    public data class Category(public val category: LanneLioCategory) : LanneLioSearchItemType() {
        override val id: String get() = category.id.toString()
        override val name: String get() = category.name
        /**
         * Categories report no external id here, so this is always null.
         */
        override val externalId: String? get() = null
    }

    public data class Schedule(public val schedule: LanneLioSchedule) : LanneLioSearchItemType() {
        override val id: String get() = schedule.id.toString()
        override val name: String get() = schedule.name
        override val externalId: String? get() = schedule.externalId
    }

    public data class Unknown(public val unknown: LanneLioUnknownSearchItem) : LanneLioSearchItemType() {
        /**
         * Unknown items already hold a String id, so it is passed through without conversion.
         */
        override val id: String get() = unknown.id
        override val name: String get() = unknown.name
        override val externalId: String? get() = unknown.externalId
    }

    public enum class RawType {
        BOOTH,
        CATEGORY,
        EXHIBITOR,
        SCHEDULE,
        UNKNOWN;

        public companion object {
            public fun from(value: String): RawType {
                // The input is lowercased first, so "Booth" and "BOOTH" both give BOOTH. Any other
                // text, such as "stand", gives UNKNOWN instead of throwing.
                return when (value.lowercase()) {
                    "booth" -> BOOTH
                    "category" -> CATEGORY
                    "exhibitor" -> EXHIBITOR
                    "schedule" -> SCHEDULE
                    else -> UNKNOWN
                }
            }
        }
    }

    /**
     * This when has no else branch and is exhaustive over the sealed subclasses, so a new variant
     * without a branch here fails to compile.
     */
    public val rawType: RawType get() = when (this) {
        is Booth -> RawType.BOOTH
        is Category -> RawType.CATEGORY
        is Exhibitor -> RawType.EXHIBITOR
        is Schedule -> RawType.SCHEDULE
        is Unknown -> RawType.UNKNOWN
    }
}
