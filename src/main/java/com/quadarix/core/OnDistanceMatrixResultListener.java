package com.quadarix.core;

import com.quadarix.core.errors.MIError;

/**
 * Gets a distance matrix, or the error that kept it from being made.
 */
public interface OnDistanceMatrixResultListener
{
    void onDistanceMatrixResult( MPDistanceMatrixResponse response, MIError error );
}
