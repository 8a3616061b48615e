package com.lannelio.fplan.api.locationProvider

/**
 * Implemented by concrete providers and by LanneLioGlobalLocationProvider, which forwards every
 * member.
 */
public interface ILanneLioLocationProvider {

    public var lanneLioLocationProviderDelegate: LanneLioLocationProviderDelegate?

    public val isLocationUpdating: Boolean

    public fun startUpdatingLocation()

    public fun stopUpdatingLocation()
}
