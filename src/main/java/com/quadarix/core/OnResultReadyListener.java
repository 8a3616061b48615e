/*
 * A single callback whose only argument is the MIError.
 */
package com.quadarix.core;

import com.quadarix.core.errors.MIError;

/**
 * Told when a task is done; the error is null on success.
 */
public interface OnResultReadyListener
{
    void onResultReady( MIError error );
}
