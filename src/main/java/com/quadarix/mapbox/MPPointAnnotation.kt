/*
 * Holds a Mapbox feature collection under an id as a core marker; getId throws unless the
 * two-argument constructor set the id.
 */
package com.quadarix.mapbox

import com.mapbox.geojson.FeatureCollection
import com.quadarix.core.models.MPIMarker

class MPPointAnnotation(): MPIMarker {
    private lateinit var featureCollection: FeatureCollection
    private lateinit var mId: String
    constructor(featureCollection: FeatureCollection, id: String): this() {
        this.mId = id
        this.featureCollection = featureCollection
    }
    override fun getId(): String = mId
}
