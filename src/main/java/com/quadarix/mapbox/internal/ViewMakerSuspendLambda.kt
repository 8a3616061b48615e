/*
 * Turns a view maker into a feature through the renderer's createWallFeature.
 */
package com.quadarix.mapbox.internal

import com.quadarix.core.MPViewMaker

internal suspend fun MapRenderer.viewMakerFeature(viewMaker: MPViewMaker) =
    createWallFeature(viewMaker)
