/*
 * Suspend MapRenderer extension returning what createFloorplanFeature yields for the given view
 * maker.
 */
package com.quadarix.mapbox.internal

import com.quadarix.core.MPViewMaker

private suspend fun MapRenderer.secondViewMaker(viewMaker: MPViewMaker) =
    createFloorplanFeature(viewMaker)
