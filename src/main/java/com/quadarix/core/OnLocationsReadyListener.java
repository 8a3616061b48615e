/*
 * One callback: the list holds the query's matches, and a non-null error marks a failure.
 */
package com.quadarix.core;

import com.quadarix.core.errors.MIError;
import java.util.List;

/**
 * Receives the locations that a query found; the error is null on success.
 */
public interface OnLocationsReadyListener
{
    void onLocationsReady( List<MPLocation> locations, MIError error );
}
