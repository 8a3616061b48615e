/*
 * Floor identifier holding either a numeric index or a name, written as a bare JSON number or
 * string.
 */
package com.lannelio.fplan.api.locationProvider.model

import kotlinx.serialization.Serializable

@Serializable(with = LanneLioFloorTypeSerializer::class)
public sealed class LanneLioFloorType{

    /* Int */
    public data class Index(public val value: Int): LanneLioFloorType()

    /* String */
    public data class Name(public val value: String): LanneLioFloorType()
}
