package com.quadarix.core;

import android.graphics.Bitmap;

import java.util.List;

/**
 * Makes the icon of a cluster of locations.
 */
public interface MPClusterIconAdapter
{
    /**
     * @return the cluster's icon, or null to use the SDK's group icon
     */
    Bitmap getImage( List<MPLocation> locations );
}
