/*
 * A single callback that takes only an MIError, with no data attached.
 */
package com.quadarix.core;

import com.quadarix.core.errors.MIError;

/**
 * Told when QuadaRix is ready to use; the error is null on success.
 */
public interface OnQuadaRixReadyListener
{
    void onQuadaRixReady( MIError error );
}
