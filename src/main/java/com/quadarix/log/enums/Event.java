/*
 * Names the events that log entries carry; a LogEvent pairs one of them with a LogDomain.
 */
package com.quadarix.log.enums;

/**
 * The events that the SDK logs.
 */
public enum Event
{
    QuadarixInstantiated,
    SdkLoaded,
    LanguageChanged,
    SubscriptionStarted,
    SubscriptionStopped,
    MapClicked,
    SearchPerformed,
    OfflineSearchPerformed,
    VenuesAdded,
    VenuesRemoved
}
