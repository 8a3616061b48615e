/*
 * One callback, given the MapControl and an MIError; a non-null error reports a failure.
 */
package com.quadarix.core;

import com.quadarix.core.errors.MIError;

/**
 * Told when a map control is ready to use; the error is null on success.
 */
public interface OnMapControlReadyListener
{
    void onMapControlReady( MapControl mapControl, MIError error );
}
