/*
 * Generic in T, so one interface serves any result type alongside its MIError.
 */
package com.quadarix.core;

import com.quadarix.core.errors.MIError;

/**
 * Told of the result of a piece of work, or of why it failed.
 */
public interface OnResultAndDataReadyListener<T>
{
    void onResult( T data, MIError error );
}
