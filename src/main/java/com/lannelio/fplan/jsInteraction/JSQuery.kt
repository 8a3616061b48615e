/*
 * Turns each command for the embedded floor-plan page into a JavaScript snippet string that the
 * caller runs in the page. Each subtype of JSQuery holds its own arguments. The `value` property
 * picks a template for each subtype and encodes the arguments as JSON through JsonUtils, so
 * strings and objects arrive as valid JS literals. Most templates go through wrapInCheck, which
 * waits for `___fp.ready` and reports errors under the `queryName` of the subtype. A few list and
 * getter queries, and Search, are returned without that wrapper, so they run at once.
 */
package com.lannelio.fplan.jsInteraction

import com.lannelio.fplan.api.locationProvider.model.LanneLioPosition
import com.lannelio.fplan.jsInteraction.model.LanneLioBookmark
import com.lannelio.fplan.jsInteraction.model.LanneLioElementsVisibility
import com.lannelio.fplan.jsInteraction.model.LanneLioFloor
import com.lannelio.fplan.jsInteraction.model.LanneLioRouteWaypoint
import com.lannelio.fplan.jsInteraction.model.URLQueryItem
import com.lannelio.fplan.utils.JsonUtils
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer

/**
 * Both `value` and `queryName` are exhaustive `when` expressions over this sealed hierarchy, so a
 * new subtype will not compile until it has a branch in each.
 */
internal sealed class JSQuery {
    data class SetElementsVisibility(val visibility: LanneLioElementsVisibility) : JSQuery()
    /**
     * The name is used as a key on `window`. If that object has a `postMessage` function, it is
     * sent the name itself. Because the snippet is wrapped, this happens only after `___fp.ready`
     * resolves.
     */
    data class PlanReadiness(val name: String) : JSQuery()
    /**
     * SwitchView, ZoomIn and ZoomOut take no arguments and call the matching `___fp` function
     * inside the ready-and-catch wrapper.
     */
    object SwitchView : JSQuery()
    object ZoomIn : JSQuery()
    object ZoomOut : JSQuery()
    /**
     * Each item's toString() output is joined with "&" and passed as one single-quoted JS string,
     * not JSON-encoded. For example, items printing as a=1 and b=2 give
     * applyParameters('a=1&b=2').
     */
    data class ApplyParameters(val params: List<URLQueryItem>) : JSQuery()
    data class ActivateFloor(val floor: LanneLioFloor) : JSQuery()
    data class ChangeLanguage(val language: String) : JSQuery()
    /**
     * GetFloors and GetElementsVisibility are emitted bare. They run without waiting for
     * readiness, and errors are not caught.
     */
    object GetFloors : JSQuery()
    data class SetBookmarks(val bookmarks: List<LanneLioBookmark>) : JSQuery()
    data class SelectRoute(val waypoints: List<LanneLioRouteWaypoint>) : JSQuery()
    object GetElementsVisibility : JSQuery()
    /**
     * Unlike SelectRoute, this is not wrapped. The waypoint list is always sent as an array, even
     * with zero or one entry.
     */
    data class GetOptimizedRoutes(val waypoints: List<LanneLioRouteWaypoint>) : JSQuery()
    /**
     * A null position is encoded as JS null. `focus` is added through Boolean's string form, so it
     * appears as true or false.
     */
    data class SelectCurrentPosition(val position: LanneLioPosition?, val focus: Boolean) : JSQuery()
    /**
     * Each end is encoded on its own, null becoming null. The result is a two-argument call to the
     * same selectRoute function that SelectRoute uses.
     */
    data class SelectRouteFrom(val from: LanneLioRouteWaypoint?, val to: LanneLioRouteWaypoint?) : JSQuery()
    /**
     * FindLocation and FitBounds take no arguments and go through the wrapper.
     */
    object FindLocation : JSQuery()
    object FitBounds : JSQuery()

    /**
     * Replies through LanneLioJsBridge with a queryId of "__QUERY_ID__" as written here. Each result
     * is reduced to score and item, and a failure posts error.toString() instead of a payload.
     */
    data class Search(val text: String) : JSQuery()

    /**
     * The IDs are sent as a JSON array of strings. An empty list becomes [].
     */
    data class HighlightBooths(val externalIds: List<String>) : JSQuery()
    /**
     * The single string is JSON-encoded, so quotes and backslashes in a name are escaped.
     */
    data class SelectBooth(val nameOrExternalId: String) : JSQuery()
    /**
     * BoothsList, ExhibitorsList and CategoriesList return a bare call ending in a semicolon, with
     * no readiness wait or error report.
     */
    object BoothsList : JSQuery()

    /**
     * This works like HighlightBooths but targets exhibitors.
     */
    data class HighlightExhibitors(val externalIds: List<String>) : JSQuery()
    data class SelectExhibitor(val nameOrExternalId: String) : JSQuery()
    object ExhibitorsList : JSQuery()

    /**
     * A null name is passed to selectCategory as the JS literal null.
     */
    data class SelectCategory(val name: String?) : JSQuery()
    object CategoriesList : JSQuery()

    /**
     * Builds the JS source for this query. Every argument goes through a nullable serializer, so a
     * null reference becomes null rather than throwing. For example, ChangeLanguage("de") produces
     * `___fp.changeLanguage("de")` inside the wrapInCheck template.
     */
    val value: String
        get() = when (this) {
            is ActivateFloor -> wrapInCheck("___fp.activateFloor(" + JsonUtils.instance.encodeToString(LanneLioFloor.serializer().nullable, floor) + ")")
            is ChangeLanguage -> wrapInCheck("___fp.changeLanguage(" + JsonUtils.instance.encodeToString(String.serializer().nullable, language) + ")")
            is ApplyParameters -> wrapInCheck("___fp.applyParameters('" + params.joinToString("&") { it.toString() } + "')")
            is SetBookmarks -> wrapInCheck("___fp.setBookmarks(" + JsonUtils.instance.encodeToString(ListSerializer(LanneLioBookmark.serializer()).nullable, bookmarks) + ")")
            is SelectRoute -> wrapInCheck(
                when {
                    // With no waypoints, the search view is opened instead of a route.
                    waypoints.isEmpty() -> "___fp.showSearch()"
                    // A single waypoint is passed as one object rather than as a one-element
                    // array. Two or more waypoints fall through to the array form.
                    waypoints.size == 1 -> "___fp.selectRoute(" + JsonUtils.instance.encodeToString(LanneLioRouteWaypoint.serializer().nullable, waypoints[0]) + ")"
                    else -> "___fp.selectRoute(" + JsonUtils.instance.encodeToString(ListSerializer(LanneLioRouteWaypoint.serializer()).nullable, waypoints) + ")"
                }
            )
            is SetElementsVisibility -> wrapInCheck("___fp.setVisibility(" + JsonUtils.instance.encodeToString(LanneLioElementsVisibility.serializer().nullable, visibility) + ")")
            is SelectCurrentPosition -> wrapInCheck("___fp.selectCurrentPosition(" + JsonUtils.instance.encodeToString(LanneLioPosition.serializer().nullable, position) + ", " + focus + ")")
            is SelectRouteFrom -> wrapInCheck("___fp.selectRoute(" + JsonUtils.instance.encodeToString(LanneLioRouteWaypoint.serializer().nullable, from) + ", " + JsonUtils.instance.encodeToString(LanneLioRouteWaypoint.serializer().nullable, to) + ")")
            is Search -> """
                (function() {
                    ___fp.search(${JsonUtils.instance.encodeToString(String.serializer().nullable, text)})
                        .then(function(result) {
                            const mapped = result.map(e => ({ score: e.score, item: e.item }));
                            const json = JSON.stringify(mapped);
                            window.LanneLioJsBridge.postMessage(JSON.stringify({
                                queryId: "__QUERY_ID__",
                                payload: json
                            }));
                        })
                        .catch(function(error) {
                            window.LanneLioJsBridge.postMessage(JSON.stringify({
                                queryId: "__QUERY_ID__",
                                error: error.toString()
                            }));
                        });
                })()
                """.trimIndent()
            is HighlightBooths -> wrapInCheck("___fp.highlightBooths(" + JsonUtils.instance.encodeToString(ListSerializer(String.serializer()).nullable, externalIds) + ")")
            is SelectBooth -> wrapInCheck("___fp.selectBooth(" + JsonUtils.instance.encodeToString(String.serializer().nullable, nameOrExternalId) + ")")
            is BoothsList -> "___fp.boothsList();"
            is HighlightExhibitors -> wrapInCheck("___fp.highlightExhibitors(" + JsonUtils.instance.encodeToString(ListSerializer(String.serializer()).nullable, externalIds) + ")")
            is SelectExhibitor -> wrapInCheck("___fp.selectExhibitor(" + JsonUtils.instance.encodeToString(String.serializer().nullable, nameOrExternalId) + ")")
            is ExhibitorsList -> "___fp.exhibitorsList();"
            is PlanReadiness -> wrapInCheck("""
                                    (function(){
                                        if (window[${JsonUtils.instance.encodeToString(String.serializer().nullable, name)}] && typeof window[${JsonUtils.instance.encodeToString(String.serializer().nullable, name)}].postMessage === 'function') {
                                            window[${JsonUtils.instance.encodeToString(String.serializer().nullable, name)}].postMessage(${JsonUtils.instance.encodeToString(String.serializer().nullable, name)});
                                        }
                                    })();
                                    """.trimIndent()
            )
            is SelectCategory -> wrapInCheck("___fp.selectCategory(" + JsonUtils.instance.encodeToString(String.serializer().nullable, name) + ")")
            is GetElementsVisibility -> "___fp.getVisibility();"
            is GetFloors -> "___fp.getFloors();"
            is GetOptimizedRoutes -> "___fp.getOptimizedRoutes(" + JsonUtils.instance.encodeToString(ListSerializer(LanneLioRouteWaypoint.serializer()).nullable, waypoints) + ");"
            is SwitchView -> wrapInCheck("___fp.switchView()")
            is FitBounds -> wrapInCheck("___fp.fitBounds()")
            is FindLocation -> wrapInCheck("___fp.findLocation()")
            is ZoomIn -> wrapInCheck("___fp.zoomIn()")
            is ZoomOut -> wrapInCheck("___fp.zoomOut()")
            is CategoriesList -> "___fp.categoriesList();"
        }

    /**
     * This label appears only in wrapInCheck error reports, as queryId "windowOnError:<name>" and
     * name "query:<name>". A throwing ZoomIn reports "windowOnError:zoomIn". Some labels differ
     * from the JS function called, such as setElementsVisibility for setVisibility and
     * selectRouteFrom for selectRoute.
     */
    private val queryName: String
        get() = when (this) {
            is ActivateFloor -> "activateFloor"
            is ChangeLanguage -> "changeLanguage"
            is ApplyParameters -> "applyParameters"
            is SetBookmarks -> "setBookmarks"
            is SelectRoute -> "selectRoute"
            is SetElementsVisibility -> "setElementsVisibility"
            is SelectCurrentPosition -> "selectCurrentPosition"
            is SelectRouteFrom -> "selectRouteFrom"
            is Search -> "search"
            is HighlightBooths -> "highlightBooths"
            is SelectBooth -> "selectBooth"
            is BoothsList -> "boothsList"
            is HighlightExhibitors -> "highlightExhibitors"
            is SelectExhibitor -> "selectExhibitor"
            is ExhibitorsList -> "exhibitorsList"
            is PlanReadiness -> "planReadiness"
            is SelectCategory -> "selectCategory"
            is GetElementsVisibility -> "getElementsVisibility"
            is GetFloors -> "getFloors"
            is GetOptimizedRoutes -> "getOptimizedRoutes"
            is SwitchView -> "switchView"
            is FitBounds -> "fitBounds"
            is FindLocation -> "findLocation"
            is ZoomIn -> "zoomIn"
            is ZoomOut -> "zoomOut"
            is CategoriesList -> "categoriesList"
        }

    // Runs the query once the plan is ready and reports thrown errors to the JS bridge.
    private fun wrapInCheck(query: String) = """
        ___fp.ready.then(() => {
            try {
                $query
            } catch (error) {
                if (window.LanneLioJsBridge && window.LanneLioJsBridge.postMessage) {
                    window.LanneLioJsBridge.postMessage(JSON.stringify({
                        queryId: "windowOnError:$queryName",
                        error: JSON.stringify({
                            name: 'query:$queryName',
                            column: error?.column ?? -1,
                            line: error?.line ?? -1,
                            stack: error?.stack,
                            errorName: error?.name,
                            errorMessage: error?.message
                        })
                    }));
                }
            }
        })
        """.trimIndent()
}
