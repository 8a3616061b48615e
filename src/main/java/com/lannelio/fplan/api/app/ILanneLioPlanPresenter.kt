/*
 * Describes one displayed plan and the ways to drive it. Read-only properties expose its
 * configuration, its View and a Flow of status changes. The listener, location provider and extra
 * parameters can be swapped at runtime, or replaced together through reloadPlan. Queries to the
 * plan come in pairs: a suspend version and a callback version with the same result type. Commands
 * that change the plan's state are marked @MainThread, so callers must invoke them from the UI
 * thread.
 */
package com.lannelio.fplan.api.app

import android.view.View
import androidx.annotation.MainThread
import com.lannelio.fplan.api.app.model.LanneLioLinkType
import com.lannelio.fplan.api.app.model.LanneLioPlanParameter
import com.lannelio.fplan.api.app.model.LanneLioPlanStatus
import com.lannelio.fplan.api.app.model.LanneLioResult
import com.lannelio.fplan.api.locationProvider.ILanneLioLocationProvider
import com.lannelio.fplan.api.locationProvider.model.LanneLioPosition
import com.lannelio.fplan.jsInteraction.model.LanneLioBookmark
import com.lannelio.fplan.jsInteraction.model.LanneLioBooth
import com.lannelio.fplan.jsInteraction.model.LanneLioCategory
import com.lannelio.fplan.jsInteraction.model.LanneLioElementsVisibility
import com.lannelio.fplan.jsInteraction.model.LanneLioExhibitor
import com.lannelio.fplan.jsInteraction.model.LanneLioFloor
import com.lannelio.fplan.jsInteraction.model.LanneLioLanguage
import com.lannelio.fplan.jsInteraction.model.LanneLioRouteInfo
import com.lannelio.fplan.jsInteraction.model.LanneLioRouteWaypoint
import com.lannelio.fplan.jsInteraction.model.LanneLioSearchModel
import java.util.UUID
import kotlinx.coroutines.flow.Flow

interface ILanneLioPlanPresenter {

    val id: UUID

    val planLink: LanneLioLinkType

    /**
     * Collect this Flow to follow the plan's status changes; an implementation supplies the
     * values.
     */
    val planStatusFlow: Flow<LanneLioPlanStatus>

    val additionalParams: List<LanneLioPlanParameter>

    /**
     * The View that shows the plan; the host places it in its own layout.
     */
    val view: View

    /**
     * Null means no location provider is attached.
     */
    val locationProvider: ILanneLioLocationProvider?

    val isDebugModeEnabled: Boolean

    /**
     * Every argument is nullable and defaults to null, so a caller can name only what it wants to
     * pass, e.g. reloadPlan(isDebugModeEnabled = true).
     */
    fun reloadPlan(
        planLink: LanneLioLinkType? = null,
        additionalParams: List<LanneLioPlanParameter>? = null,
        locationProvider: ILanneLioLocationProvider? = null,
        messageListener: ILanneLioPlanMessageListener? = null,
        isDebugModeEnabled: Boolean? = null
    )

    fun setMessageListener(listener: ILanneLioPlanMessageListener)

    fun removeMessageListener()

    fun setLocationProvider(provider: ILanneLioLocationProvider)

    fun removeLocationProvider()

    /**
     * isSaved defaults to false, so a plain call passes false unless the caller asks otherwise.
     */
    fun applyAdditionalParams(params: List<LanneLioPlanParameter>, isSaved: Boolean = false)

    /**
     * Takes only the keys, not whole parameter objects, so a caller needs no saved reference to
     * the parameters it wants to remove.
     */
    fun removeAdditionalParams(keys: List<String>)

    //region Js Listeners
    suspend fun boothsList(): LanneLioResult<List<LanneLioBooth>>

    /**
     * The callback form of the suspend query above, callable from code that isn't inside a
     * coroutine; the completion gets the same LanneLioResult.
     */
    fun boothsList(
        completion: ((response: LanneLioResult<List<LanneLioBooth>>) -> Unit)
    )

    suspend fun categoriesList(): LanneLioResult<List<LanneLioCategory>>

    fun categoriesList(
        completion: ((response: LanneLioResult<List<LanneLioCategory>>) -> Unit)
    )

    suspend fun exhibitorsList(): LanneLioResult<List<LanneLioExhibitor>>

    fun exhibitorsList(
        completion: ((response: LanneLioResult<List<LanneLioExhibitor>>) -> Unit)
    )
    //endregion Js Listeners

    //region Js functions
    suspend fun search(text: String): LanneLioResult<List<LanneLioSearchModel>>

    /**
     * The same text search as the suspend form, with the result delivered through the completion
     * lambda.
     */
    fun search(
        text: String,
        completion: ((LanneLioResult<List<LanneLioSearchModel>>) -> Unit)
    )

    suspend fun getElementsVisibility(): LanneLioResult<LanneLioElementsVisibility>

    fun getElementsVisibility(
        completion: ((response: LanneLioResult<LanneLioElementsVisibility>) -> Unit)
    )

    suspend fun getOptimizedRoutes(
        waypoints: List<LanneLioRouteWaypoint>
    ): LanneLioResult<List<LanneLioRouteInfo>>

    fun getOptimizedRoutes(
        waypoints: List<LanneLioRouteWaypoint>,
        completion: ((response: LanneLioResult<List<LanneLioRouteInfo>>) -> Unit)
    )

    /**
     * The result is typed Any? because the script is arbitrary, so callers must check and cast the
     * value themselves.
     */
    suspend fun evaluateCustomScript(script: String): LanneLioResult<Any?>

    fun evaluateCustomScript(
        script: String,
        completion: ((response: LanneLioResult<Any?>) -> Unit)
    )
    //endregion Js functions

    //region Commands
    @MainThread
    fun setElementsVisibility(
        visibility: LanneLioElementsVisibility
    )

    /**
     * With the default null, the call passes no category name.
     */
    @MainThread
    fun selectCategory(
        name: String? = null
    )

    /**
     * The default is an empty string, not null, so a call without arguments still sends a string.
     */
    @MainThread
    fun selectBooth(
        nameOrExternalId: String = ""
    )

    @MainThread
    fun selectExhibitor(
        nameOrExternalId: String = ""
    )

    /**
     * This overload takes any number of waypoints; the default is an empty list.
     */
    @MainThread
    fun selectRoute(
        waypoints: List<LanneLioRouteWaypoint> = emptyList()
    )

    /**
     * A shorthand for a route between exactly two waypoints.
     */
    @MainThread
    fun selectRoute(
        from: LanneLioRouteWaypoint,
        to: LanneLioRouteWaypoint
    )

    /**
     * position defaults to null and focus to true, so a call without arguments passes no position
     * and asks for focus.
     */
    @MainThread
    fun selectCurrentPosition(
        position: LanneLioPosition? = null,
        focus: Boolean = true
    )

    @MainThread
    fun setBookmarks(
        bookmarks: List<LanneLioBookmark>
    )

    /**
     * externalIds defaults to an empty list, so a plain call passes no ids.
     */
    @MainThread
    fun highlightBooths(
        externalIds: List<String> = emptyList()
    )

    @MainThread
    fun highlightExhibitors(
        externalIds: List<String> = emptyList()
    )

    @MainThread
    fun changeLanguage(
        language: LanneLioLanguage
    )

    @MainThread
    fun fitBounds()

    @MainThread
    fun zoomIn()

    @MainThread
    fun zoomOut()

    @MainThread
    fun switchView()

    @MainThread
    fun activateFloor(floor: LanneLioFloor)

    @MainThread
    fun findLocation()

    @MainThread
    suspend fun getFloors(): LanneLioResult<List<LanneLioFloor>>

    @MainThread
    fun getFloors(
        completion: ((response: LanneLioResult<List<LanneLioFloor>>) -> Unit)
    )
    //endregion Commands
}
