/*
 * Defines the JSON body that PlanErrorRequest posts; the SerialName values fix the wire keys.
 */
package com.lannelio.fplan.network.planErrorRequest

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PlanErrorRequestModel(
    @SerialName("sdk_os_name") val osName: String = "Android",
    @SerialName("message") val message: String, // причина ошибки
    @SerialName("sdk_host") val host: String,
    @SerialName("sdk_error_type") val errorType: String // строковое значение типа ошибки
)
