/*
 * One callback carries both outcomes, so receivers test which argument is null.
 */
package com.quadarix.core;

import com.quadarix.core.errors.MIError;

/**
 * Told the result of a distance matrix request: the matrix, or null and an error.
 */
public interface OnDistanceMatrixResultListener
{
    void onDistanceMatrixResult( MPDistanceMatrixResponse response, MIError error );
}
