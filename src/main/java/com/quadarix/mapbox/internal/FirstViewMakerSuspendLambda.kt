/*
 * Suspend MapRenderer extension returning what createExtrusionFeature yields for the given view
 * maker.
 */
package com.quadarix.mapbox.internal

import com.quadarix.core.MPViewMaker

private suspend fun MapRenderer.firstViewMaker(viewMaker: MPViewMaker) =
    createExtrusionFeature(viewMaker)
