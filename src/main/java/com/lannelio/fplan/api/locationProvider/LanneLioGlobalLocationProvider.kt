package com.lannelio.fplan.api.locationProvider

/**
 * ## Overview
 *
 * Object used to access the **global location-provider**.
 * All calls are forwarded to [sharedProvider]; when it is not set they do nothing.
 */
public object LanneLioGlobalLocationProvider : ILanneLioLocationProvider {

    /**
     * Only the provider holds the delegate, so assigning a new provider here leaves it without one
     * until the delegate is set again.
     */
    public var sharedProvider: ILanneLioLocationProvider? = null

    override var lanneLioLocationProviderDelegate: LanneLioLocationProviderDelegate?
        get() = sharedProvider?.lanneLioLocationProviderDelegate
        set(value) {
            // While sharedProvider is null, the delegate is dropped, not kept.
            sharedProvider?.lanneLioLocationProviderDelegate = value
        }

    override val isLocationUpdating: Boolean
        get() = sharedProvider?.isLocationUpdating ?: false

    override fun startUpdatingLocation() {
        sharedProvider?.startUpdatingLocation()
    }

    override fun stopUpdatingLocation() {
        sharedProvider?.stopUpdatingLocation()
    }
}
