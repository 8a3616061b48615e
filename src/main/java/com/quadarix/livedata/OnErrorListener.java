/*
 * A single-method callback, so callers can pass a lambda.
 */
package com.quadarix.livedata;

import com.quadarix.core.errors.MIError;

/**
 * Told of a Live Data error.
 */
public interface OnErrorListener
{
    void onError( MIError error );
}
