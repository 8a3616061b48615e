/*
 * A single-method callback, so it can be given as a lambda.
 */
package com.quadarix.livedata;

/**
 * Told when the state of the Live Data connection changes.
 */
public interface OnLiveDataManagerStateChangedListener
{
    void onLiveDataManagerStateChanged( LiveDataManagerState state );
}
