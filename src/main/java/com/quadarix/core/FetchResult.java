/*
 * The one callback a loader calls, either with its parsed data or with the MIError that stopped
 * it.
 */
package com.quadarix.core;

import com.quadarix.core.errors.MIError;

/**
 * Gets the data a loader has fetched, or the error that kept it from it.
 */
interface FetchResult
{
    void onResult( Object data, MIError error );
}
