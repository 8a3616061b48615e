/*
 * A single callback that takes only the sync's MIError, or null.
 */
package com.quadarix.core;

import com.quadarix.core.errors.MIError;

/**
 * Told when synchronizing the data is done; the error is null on success.
 */
public interface OnSyncDataReadyListener
{
    void onSyncReady( MIError error );
}
