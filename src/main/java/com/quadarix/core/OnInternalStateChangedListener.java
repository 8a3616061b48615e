/*
 * A single callback, given the new QuadaRixState on each change.
 */
package com.quadarix.core;



/**
 * Told of each change of QuadaRix's state.
 */
public interface OnInternalStateChangedListener
{
    void onStateChanged( QuadaRixState state );
}
