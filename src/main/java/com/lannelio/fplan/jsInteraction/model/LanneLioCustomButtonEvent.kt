/*
 * Serializable custom button event holding an external id, button number and a URL that is encoded
 * as a string.
 */
package com.lannelio.fplan.jsInteraction.model

import com.lannelio.fplan.jsInteraction.serialization.UrlAsStringSerializer
import java.net.URL
import kotlinx.serialization.Serializable

@Serializable
data class LanneLioCustomButtonEvent(
    val externalId: String = "",
    val buttonNumber: Int = 0,
    @Serializable(with = UrlAsStringSerializer::class) val buttonUrl: URL = URL("")
) {
    /**
     * Returns externalId unchanged.
     */
    val id: String
        get() = externalId
}
