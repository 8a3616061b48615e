/*
 * The callback gets the cluster's MPLatLng position and the list of MPLocation objects it groups.
 */
package com.quadarix.core;

import com.quadarix.core.models.MPLatLng;
import java.util.List;

/**
 * Told when a cluster of locations is clicked; returning true consumes the click.
 */
public interface OnLocationClusterClickListener
{
    boolean onLocationClusterClick( MPLatLng position, List<MPLocation> locations );
}
