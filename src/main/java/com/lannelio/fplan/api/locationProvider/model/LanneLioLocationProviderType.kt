/*
 * Names the location provider that raised an error; rawValue gives its text, and Unknown keeps any
 * other provider's name unchanged.
 */
package com.lannelio.fplan.api.locationProvider.model

public sealed class LanneLioLocationProviderType {

    public val rawValue: String
        get() = when (this) {
            is Unknown -> this.name
            CrowdConnected -> "CrowdConnected"
            IndoorAtlas -> "IndoorAtlas"
        }

    public data object CrowdConnected: LanneLioLocationProviderType()
    public data object IndoorAtlas: LanneLioLocationProviderType()

    public data class Unknown(
        val name: String
    ): LanneLioLocationProviderType()

}
