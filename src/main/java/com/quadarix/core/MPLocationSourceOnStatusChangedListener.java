/*
 * A callback with a source's new status and that source's id.
 */
package com.quadarix.core;



/**
 * Told when a location source changes status.
 */
public interface MPLocationSourceOnStatusChangedListener
{
    void onStatusChanged( MPLocationSourceStatus status, int sourceId );
}
