/*
 * Runs one map render pass: it reads zoom, bearing, visible bounds and floor index from the map
 * host, collects locations from the location service cell by cell, and turns each active, visible
 * one into an MPViewMaker using its display rule and any derived wall or extrusion geometry. The
 * resulting locations go to renderController before clustering, because clustering reads them back
 * from renderController.locations; cluster view makers then replace the markers they absorb.
 * Building outline, floor plan and venue clip view makers are added next, and the whole set is
 * handed to the map provider, or readyListener is notified directly when there is no provider. The
 * outline and floor plan rules are resolved once, when the task is constructed.
 */
package com.quadarix.core

import java.lang.ref.WeakReference
import java.util.HashSet

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * This Runnable is responsible for initiating locations rendering cycle
 *
 *  - fetches locations from the services
 *  - forwards locations to the render controller
 *  - constructs MPViewMaker
 *  - applies clustering if necessary
 *  - hands the view models to the map provider
 *
 */
internal class UpdateMapLocationsTask(

    private val rendererConfig: MPMapRendererConfig,
    private val renderController: MapRenderLoop,
    private val readyListener: MPReadyListener,
    private val stateCallbacks: MapHost?,
    private val displayRuleManager: WeakReference<DisplayRuleResolver>
) : Runnable
{
    // Solution display rules

    private val buildingOutlineRule: MPDisplayRule? =
        displayRuleManager.get()?.getSolutionDisplayRule(MPSolutionDisplayRule.BUILDING_OUTLINE)

    // Like buildingOutlineRule, this is looked up only once, at construction, and stays null if
    // the weak reference was already cleared at that point.
    private val floorPlanRule: MPDisplayRule? =
        displayRuleManager.get()?.getDisplayRule("FLOORPLAN")

    // Returns the view maker paired with the same location, or null when the resolver is gone, the
    // location has no display rule, or it is neither the host's current state location nor visible
    // at this zoom.
    private fun createViewMaker(
        mpLocation: MPLocation,
        wallCollection: GeometryIndex?,
        extrusionCollection: GeometryIndex?,
        currentZoom: Float,
        cameraBearing: Float
    ): Pair<MPViewMaker, MPLocation>? {
        val ruleManager = displayRuleManager.get()

        if (ruleManager == null) {
            return null
        }

        val rule = displayRuleManager.get()?.getLocationDisplayRule(mpLocation) ?: return null

        // Geometry is attached only when the collection exists, the feature is enabled in the
        // config, the rule shows it at this zoom and the collection has an entry for the location
        // id; the hasGeometry check is what the following !! depends on.
        val wallGeometry: MPDerivedGeometry? =
            if (wallCollection != null && rendererConfig.isWallsEnabled == true && rule.isWallVisibleAtZoom(currentZoom) && wallCollection.hasGeometry(mpLocation.locationId)) {
                wallCollection.getGeometry(mpLocation.locationId)!!
            } else {
                null
            }

        val extrusionGeometry: MPDerivedGeometry? =
            if (extrusionCollection != null && rendererConfig.isExtrusionsEnabled == true && rule.isExtrusionVisibleAtZoom(currentZoom) && extrusionCollection.hasGeometry(mpLocation.locationId)) {
                extrusionCollection.getGeometry(mpLocation.locationId)!!
            } else {
                null
            }

        // The badge step runs before the visibility checks, so a location that ends up with no
        // view maker still has its icon updated or cleared.
        if (rule.isBadgeVisibleAtZoom(currentZoom)) {
            mpLocation.updateIcon(
                BadgeCorner.fromPosition(rule.badgePosition),
                rule.badgeFillColor,
                rule.badgeStrokeColor,
                rule.badgeRadius,
                rule.badgeScale,
                rule.badgeStrokeWidth
            )
        } else {
            mpLocation.removeHighlightIcon()
        }

        // In render-all mode every location with a rule gets a view maker, skipping the state and
        // zoom checks below.
        if (MPDebugLog.isRenderAll) {
            return MPViewMaker(mpLocation, rule, currentZoom, cameraBearing, extrusionGeometry, wallGeometry, true) to mpLocation
        }

        val state = stateCallbacks?.mapState
        val stateLocation: MPLocation? = state?.location

        // This is an identity comparison: the host's current state location is built with the last
        // argument false regardless of zoom visibility, while any other location must pass
        // isVisibleAtAnyZoom.
        if (mpLocation === stateLocation) {
            return MPViewMaker(mpLocation, rule, currentZoom, cameraBearing, extrusionGeometry, wallGeometry, false) to mpLocation
        } else if (rule.isVisibleAtAnyZoom(currentZoom)) {
            return MPViewMaker(mpLocation, rule, currentZoom, cameraBearing, extrusionGeometry, wallGeometry, true) to mpLocation
        }

        return null
    }

    val buildingOutlineDisplayRule: MPDisplayRule?
        get() = buildingOutlineRule

    val floorPlanDisplayRule: MPDisplayRule?
        get() = floorPlanRule

    // runBlocking holds the calling thread until the pass ends while the body runs on the Default
    // dispatcher; the pass stops at once if the core is terminating, is not initialized, or there
    // is no host.
    override fun run() = runBlocking(Dispatchers.Default) {

        if(QuadaRix.getCore().isTerminating || !QuadaRix.isInitialized()) return@runBlocking

        if (stateCallbacks == null) {
            return@runBlocking
        }

        val projection = rendererConfig.projection
        // mapScale holds the map's bearing; it is passed to createViewMaker as cameraBearing and
        // in the same position to the other view makers.
        val mapScale = stateCallbacks.mapState.mapAccess.bearing
        val zoom = projection!!.zoom
        val latLngBounds = projection!!.visibleRegion.latLngBounds
        val extend = MPMapExtend(latLngBounds)
        val floorIndex = stateCallbacks.mapState.floorIndex

        // Get services
        val derivedWalls = QuadaRix.getCore().getDerivedWalls()
        val derivedExtrusions = QuadaRix.getCore().getDerivedExtrusions()
        val locationService = QuadaRix.getCore().getLocationService()

        // Obtain location models for the set of cells that overlap with the
        // 'extend' (bounds) of the camera.
        // Create associated MPViewMaker models for each.
        val mpLocations = locationService.getCellsInView(extend)

        // Holds location, cluster, outline, floor plan and venue clip view makers together, so
        // equal entries collapse; the initial capacity is 128.
        val renderDataViewMakers = HashSet<Any>(128)
        val updatedLocations = mutableListOf<MPLocation>()

        // For each cell on the current floor, all locations are taken when the host has no filter
        // ids, otherwise only those among filterIds.
        mpLocations.forEach { quadarixLocationCell: Cell ->

            val locations = if (stateCallbacks.filterIds.isEmpty()) {
                locationService.getLocationsInCell(
                    quadarixLocationCell,
                    floorIndex,
                    true
                )
            } else {
                locationService.getLocationsInCellAmong(
                    quadarixLocationCell,
                    floorIndex,
                    true,
                    stateCallbacks.filterIds
                )
            }

            // Forwarding happens before the active filter below, so inactive locations are
            // forwarded too.
            if (locations.isNotEmpty()) {
                renderController.forwardLocations(locations)
            }

            // filter non-active (visible flag) locations
            if (!MPDebugLog.isRenderAll) {
                val lumbs = mutableListOf<MPLocation>()
                for (location in locations) {
                    location.hidden = false

                    if (!location.isActive) {
                        lumbs.add(location)
                    }
                }
                locations.removeAll(lumbs)
            }

            // On either caught exception the error is logged; developer mode rethrows, and
            // otherwise the whole pass ends with no setLocations, provider or readyListener call.
            try {
                locations.forEach { location ->
                    val result =  createViewMaker(
                        location,
                        derivedWalls,
                        derivedExtrusions,
                        zoom,
                        mapScale
                    )

                    if (result != null) {
                        renderDataViewMakers.add(result.first)
                        updatedLocations.add(result.second)
                    }
                }
            }
            catch (e: NullPointerException) {
                MPDebugLog.LogE(TAG, "Error rendering location: ${e.message}")
                if (MPDebugLog.isDeveloperMode()) {
                    throw e
                } else {
                    return@runBlocking
                }
            }
            catch (e: ArrayIndexOutOfBoundsException) {
                MPDebugLog.LogE(TAG, "Error rendering location: ${e.message}")
                if (MPDebugLog.isDeveloperMode()) {
                    throw e
                } else {
                    return@runBlocking
                }
            }
        }

        // Runs before clustering, which reads renderController.locations.
        renderController.setLocations(updatedLocations)

        if (!MPDebugLog.isRenderAll) {

            // check max zoom level, no use in clustering if we are at max zoom
            val maxZoom = withContext(Dispatchers.Main) {
                stateCallbacks.mapState?.mapAccess?.map?.maxZoomLevel ?: 0.0f
            }

            if (rendererConfig.isClusteringEnabled && zoom < maxZoom) {
                // The clusterer gets the MPLocations held by renderController and returns cluster
                // view makers; after they are added, every entry flagged isPartOfCluster is
                // dropped, and that cast requires every element of the set at this point to be an
                // MPViewMaker.
                val cluster = LocationClusterer(
                    stateCallbacks!!.mapState,
                    renderController.clusterAdapter,
                    rendererConfig.projection
                ).cluster(renderController.locations.filterIsInstance<MPLocation>())

                // Add the cluster view makers.
                renderDataViewMakers.addAll(cluster)

                // Remove the models that are part of a cluster from the set of 'regular' markers
                renderDataViewMakers.removeAll {
                    val mpViewMaker = it as MPViewMaker

                    mpViewMaker.isPartOfCluster
                }
            }
        }

        // Add the building outline view maker to the render data
        val building = stateCallbacks.mapState.building
        val buildingOutline = building?.mpLocation

        // An outline needs a building with an mpLocation and a floor at the current floor index,
        // plus a rule whose polygon is visible at this zoom.
        if (buildingOutline != null &&
            building?.getFloorByIndex(stateCallbacks.mapState.floorIndex) != null) {

            val rule = buildingOutlineDisplayRule

            if (rule?.isPolygonVisibleAtZoom(zoom) == true) {
                renderDataViewMakers.add(
                    MPBuildingOutlineViewMaker(
                        buildingOutline, rule, zoom, mapScale, null, null
                    )
                )
            }
        }

        // Floor plans

        if (rendererConfig.isFloorPlanEnabled == true) {

            // Each building in the visible bounds gets a floor plan view maker only when it has a
            // floor at the current index, derived geometry exists for that floorId and the floor
            // plan rule is present.
            val floorPlans = QuadaRix.getCore().getDerivedFloorplans()
            val buildings = QuadaRix.getBuildings()

            if (floorPlans != null && buildings != null) {

                val buildingList = buildings.getBuildingsInBounds(projection.visibleRegion.latLngBounds)

                for (b in buildingList) {
                    val floor = b.getFloorByIndex(stateCallbacks.mapState.floorIndex)

                    if (floor != null && floorPlans.hasGeometry(floor.floorId)) {

                        if (floorPlanDisplayRule != null) {
                            renderDataViewMakers.add(
                                MPFloorPlanViewMaker(
                                    floor.getMPLocation(b.venueId),
                                    floorPlanDisplayRule!!,
                                    zoom,
                                    mapScale,
                                    null,
                                    floorPlans.getGeometry(floor.floorId)!!
                                )
                            )
                        }
                    }
                }
            }
        }

        // Venue clips

        if (rendererConfig.isClipLayerEnabled) {

            // Each venue in the visible bounds gets a clip view maker built with the floor plan
            // rule.
            val venues = QuadaRix.getVenues()

            if (venues != null) {
                val venueList = venues.getVenuesInBounds(projection.visibleRegion.latLngBounds)!!

                for (v in venueList) {
                    renderDataViewMakers.add(
                        MPVenueClipViewMaker(
                            v.getMPLocation(),
                            floorPlanDisplayRule!!,
                            zoom,
                            mapScale,
                            null,
                            null
                        )
                    )
                }
            }
        }

        // Result

        val provider = stateCallbacks.mapControl.getMapProvider()

        // The termination check is repeated because state may have changed during the pass; if it
        // fails, neither the provider nor readyListener is called, while a missing provider still
        // leads to readyListener.onResult.
        if (provider != null) {

            if(QuadaRix.getCore().isTerminating
                || !QuadaRix.isInitialized()) return@runBlocking

            val updatedViewMakers = renderDataViewMakers.filterIsInstance<MPViewMaker>()

            provider.setViewModels(updatedViewMakers, rendererConfig, readyListener)
        } else {
            readyListener.onResult()
        }
    }

    companion object {

        /**
         * Constant representing the location source key in GeoJson.
         */
        const val SOURCE_KEY = "MIGeojson"
    }
}
