/*
 * Receives plan events that JavaScript in a WebView posts as JSON strings, decodes each one into
 * its model type and forwards it to the listener, tagged with planLink. Every bridge method
 * launches on scope before decoding, so decoding and the listener calls run on the main dispatcher
 * rather than on the calling thread. Any exception from decoding or from the listener call is
 * caught inside the coroutine and sent to the same callback as a failure wrapping
 * PlanMessageError. Most events must carry a payload, while direction and details accept an empty
 * message as a successful null.
 */
package com.lannelio.fplan.ui

import android.webkit.JavascriptInterface

import com.lannelio.fplan.api.app.ILanneLioPlanMessageListener
import com.lannelio.fplan.api.app.model.LanneLioError
import com.lannelio.fplan.api.app.model.LanneLioLinkType
import com.lannelio.fplan.api.app.model.LanneLioResult
import com.lannelio.fplan.api.locationProvider.model.LanneLioPosition
import com.lannelio.fplan.jsInteraction.model.LanneLioBookmark
import com.lannelio.fplan.jsInteraction.model.LanneLioBoothClickEvent
import com.lannelio.fplan.jsInteraction.model.LanneLioCategory
import com.lannelio.fplan.jsInteraction.model.LanneLioCustomButtonEvent
import com.lannelio.fplan.jsInteraction.model.LanneLioDetails
import com.lannelio.fplan.jsInteraction.model.LanneLioDirection
import com.lannelio.fplan.jsInteraction.model.LanneLioFloor
import com.lannelio.fplan.jsInteraction.model.LanneLioVisitedClickEvent
import com.lannelio.fplan.utils.JsonUtils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString

/**
 * planLink is read each time an event is delivered, so reassigning it also changes the tag on
 * messages that are already launched but have not yet run.
 */
class UnifiedMessageHandler(var planLink: LanneLioLinkType) {

    /**
     * The listener is read at delivery time, so while it is null, messages are still decoded but
     * then discarded.
     */
    var listener: ILanneLioPlanMessageListener? = null
    /**
     * Main.immediate runs the block without re-dispatching only when the caller is already on the
     * main thread; JavascriptInterface calls arrive on a WebView background thread, so they are
     * normally queued to main. Cancelling this scope drops pending messages.
     */
    var scope: CoroutineScope = CoroutineScope(Dispatchers.Main.immediate)

    // Rejects null or blank input, then decodes it with the shared Json instance.
    private inline fun <reified T> decodeJson(json: String?): T {
        // This throws IllegalArgumentException, which every caller catches, so text such as "   "
        // is reported as a failure before it reaches the parser.
        require(!json.isNullOrBlank()) { "Input JSON string is null or blank" }
        // Malformed JSON, or JSON whose shape does not match T, throws here and becomes a
        // PlanMessageError failure.
        return JsonUtils.instance.decodeFromString<T>(json)
    }

    /**
     * Without this annotation, the method cannot be called from JavaScript on current Android
     * versions.
     */
    @JavascriptInterface
    fun onBoothClick(message: String?) {
        scope.launch {
            try {
                // The elvis branch only runs for a null message, because a non-null message either
                // decodes to a non-null event or throws.
                val event = message?.let { decodeJson<LanneLioBoothClickEvent>(it) }
                    ?: throw IllegalArgumentException("BoothClickEvent decoded as null")
                // If the listener throws here, the catch below calls the same callback again with
                // a failure.
                listener?.boothDidClick(LanneLioResult.success(event), planLink)
            } catch (exception: Exception) {
                listener?.boothDidClick(
                    LanneLioResult.failure(LanneLioError.PlanMessageError(exception)),
                    planLink
                )
            }
        }
    }

    @JavascriptInterface
    fun onDirection(message: String?) {
        scope.launch {
            try {
                // A null message or the literal text "null" is delivered as success(null), meaning
                // there is no direction. Blank text still reaches decodeJson and fails, so ""
                // produces a failure.
                val direction = if (message != null && message != "null") {
                    decodeJson<LanneLioDirection>(message)
                } else {
                    null
                }
                listener?.directionDidBuild(LanneLioResult.success(direction), planLink)
            } catch (exception: Exception) {
                listener?.directionDidBuild(
                    LanneLioResult.failure(LanneLioError.PlanMessageError(exception)),
                    planLink
                )
            }
        }
    }

    @JavascriptInterface
    fun onDetails(message: String?) {
        scope.launch {
            try {
                // This check is broader than in onDirection because it also treats blank text and
                // "undefined" as empty. For example, "" gives success(null) here, while the same
                // message is a failure in onDirection.
                val details = if (!message.isNullOrBlank() && message != "null" && message != "undefined") {
                    decodeJson<LanneLioDetails>(message)
                } else {
                    null
                }

                listener?.detailsDidClick(LanneLioResult.success(details), planLink)
            } catch (exception: Exception) {
                listener?.detailsDidClick(
                    LanneLioResult.failure(LanneLioError.PlanMessageError(exception)),
                    planLink
                )
            }
        }
    }

    @JavascriptInterface
    fun onBookmarkClick(message: String?) {
        scope.launch {
            try {
                // A bookmark message must carry a payload; a null message is reported as a
                // failure, not as an empty success.
                val bookmark = message?.let { decodeJson<LanneLioBookmark>(it) }
                    ?: throw IllegalArgumentException("Bookmark decoded as null")
                listener?.bookmarkDidClick(LanneLioResult.success(bookmark), planLink)
            } catch (exception: Exception) {
                listener?.bookmarkDidClick(
                    LanneLioResult.failure(LanneLioError.PlanMessageError(exception)),
                    planLink
                )
            }
        }
    }

    @JavascriptInterface
    fun onCategoryClick(message: String?) {
        scope.launch {
            try {
                // A null message or a decode error both become a categoryDidClick failure.
                val category = message?.let { decodeJson<LanneLioCategory>(it) }
                    ?: throw IllegalArgumentException("Category decoded as null")
                listener?.categoryDidClick(LanneLioResult.success(category), planLink)
            } catch (exception: Exception) {
                listener?.categoryDidClick(
                    LanneLioResult.failure(LanneLioError.PlanMessageError(exception)),
                    planLink
                )
            }
        }
    }

    @JavascriptInterface
    fun onExhibitorCustomButtonClick(message: String?) {
        scope.launch {
            try {
                val event = message?.let { decodeJson<LanneLioCustomButtonEvent>(it) }
                    ?: throw IllegalArgumentException("CustomButtonEvent decoded as null")
                listener?.exhibitorCustomButtonDidClick(LanneLioResult.success(event), planLink)
            } catch (exception: Exception) {
                listener?.exhibitorCustomButtonDidClick(
                    LanneLioResult.failure(LanneLioError.PlanMessageError(exception)),
                    planLink
                )
            }
        }
    }

    @JavascriptInterface
    fun onCurrentPositionChanged(message: String?) {
        scope.launch {
            try {
                // The position must be present, so a null message reaches the listener as a
                // failure rather than as success(null).
                val position: LanneLioPosition = message?.let { decodeJson<LanneLioPosition>(it) }
                    ?: throw IllegalArgumentException("Position decoded as null")
                listener?.currentPositionDidChange(LanneLioResult.success(position), planLink)
            } catch (exception: Exception) {
                listener?.currentPositionDidChange(
                    LanneLioResult.failure(LanneLioError.PlanMessageError(exception)),
                    planLink
                )
            }
        }
    }

    @JavascriptInterface
    fun onFloorActivated(message: String?) {
        scope.launch {
            try {
                // As with position, a floor change without a payload is reported as a failure.
                val floor: LanneLioFloor = message?.let { decodeJson<LanneLioFloor>(it) }
                    ?: throw IllegalArgumentException("Floor decoded as null")
                listener?.currentFloorDidChange(LanneLioResult.success(floor), planLink)
            } catch (exception: Exception) {
                listener?.currentFloorDidChange(
                    LanneLioResult.failure(LanneLioError.PlanMessageError(exception)),
                    planLink
                )
            }
        }
    }

    @JavascriptInterface
    fun onVisitedClick(message: String?) {
        scope.launch {
            try {
                // This uses the same required-payload rule as booth clicks, so only a decodable
                // visited event is delivered as a success.
                val event = message?.let { decodeJson<LanneLioVisitedClickEvent>(it) }
                    ?: throw IllegalArgumentException("VisitedClickEvent decoded as null")
                listener?.visitedDidClick(LanneLioResult.success(event), planLink)
            } catch (exception: Exception) {
                listener?.visitedDidClick(
                    LanneLioResult.failure(LanneLioError.PlanMessageError(exception)),
                    planLink
                )
            }
        }
    }
}
