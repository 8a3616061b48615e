/*
 * Package-private, so only code in com.quadarix.core can implement or call it.
 */
package com.quadarix.core;

import java.util.List;

/**
 * Told of the locations that the map is about to draw, before their markers are made.
 */
interface OnWillUpdateLocationsOnMap
{
    void onWillUpdateLocationsOnMap( List<MPLocation> locations );
}
