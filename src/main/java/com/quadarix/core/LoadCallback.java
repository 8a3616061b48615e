package com.quadarix.core;

import com.quadarix.core.errors.MIError;

import java.util.List;

/**
 * Gets the locations a load adds, updates and removes, or the error that stopped it.
 */
interface LoadCallback
{
    /**
     * @param removed the ids of the locations to remove
     */
    void onLoaded( List<MPLocation> added, List<MPLocation> updated, List<String> removed, MIError error );
}
