/*
 * Callback interface through which a location provider reports each new position, and errors
 * tagged with the type of provider that raised them.
 */
package com.lannelio.fplan.api.locationProvider

import com.lannelio.fplan.api.app.model.LanneLioError
import com.lannelio.fplan.api.locationProvider.model.LanneLioLocationProviderType
import com.lannelio.fplan.api.locationProvider.model.LanneLioPosition

public interface LanneLioLocationProviderDelegate {

    public fun positionDidChange(newPosition: LanneLioPosition)

    /* Error delegate */

    public fun errorOccurred(error: LanneLioError, provider: LanneLioLocationProviderType)
}
