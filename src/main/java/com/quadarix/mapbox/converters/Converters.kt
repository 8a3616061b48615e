/*
 * Extension functions that convert between the SDK's latitude and longitude types and Mapbox's
 * GeoJSON points and bounds.
 */
package com.quadarix.mapbox.converters

import com.mapbox.geojson.Point
import com.mapbox.maps.CoordinateBounds
import com.quadarix.core.MPPoint
import com.quadarix.core.models.MPLatLng
import com.quadarix.core.models.MPLatLngBounds

/**
 * GeoJSON points take longitude first.
 */
fun MPLatLng.toPoint(): Point = Point.fromLngLat(lng, lat)

/**
 * The floor index is dropped: a map point has none.
 */
fun MPPoint.toPoint(): Point = Point.fromLngLat(lng, lat)

/**
 * latitude() and longitude() are read by name, so the longitude-first Point becomes a
 * latitude-first MPLatLng.
 */
fun Point.toMPLatLng(): MPLatLng = MPLatLng(latitude(), longitude())

/**
 * Each corner goes through toPoint, matching the southwest and northeast arguments of
 * CoordinateBounds.
 */
fun MPLatLngBounds.toCoordinateBounds(): CoordinateBounds =
    CoordinateBounds(southWest.toPoint(), northEast.toPoint())
