/*
 * A FrameLayout that hosts a floor-plan presenter's view inside a React Native screen and relays
 * the presenter's callbacks to JavaScript as view events. applyPresenter replaces any previous
 * presenter and registers this view as the new one's message listener. It then collects the
 * presenter's status flow on the main thread and installs the presenter's view as a full-size
 * child. Each forwarded callback goes through handleMessage, which turns a success into JSON text
 * or a failure into an error string, tags it with the link type and dispatches it through
 * sendEvent. Attach, layout, focus and visibility hooks re-adopt and resume the presenter's view,
 * while detaching cancels status collection and pauses and removes it.
 */
package com.selroza

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import com.lannelio.fplan.api.app.ILanneLioPlanMessageListener
import com.lannelio.fplan.api.app.ILanneLioPlanPresenter
import com.lannelio.fplan.api.app.model.LanneLioLinkType
import com.lannelio.fplan.api.app.model.LanneLioPlanStatus
import com.lannelio.fplan.api.app.model.LanneLioResult
import com.lannelio.fplan.api.locationProvider.model.LanneLioPosition
import com.lannelio.fplan.jsInteraction.model.LanneLioBookmark
import com.lannelio.fplan.jsInteraction.model.LanneLioBoothClickEvent
import com.lannelio.fplan.jsInteraction.model.LanneLioCategory
import com.lannelio.fplan.jsInteraction.model.LanneLioConsoleMessage
import com.lannelio.fplan.jsInteraction.model.LanneLioCustomButtonEvent
import com.lannelio.fplan.jsInteraction.model.LanneLioDetails
import com.lannelio.fplan.jsInteraction.model.LanneLioDirection
import com.lannelio.fplan.jsInteraction.model.LanneLioFloor
import com.lannelio.fplan.jsInteraction.model.LanneLioVisitedClickEvent
import com.lannelio.fplan.jsInteraction.model.LanneLioWindowError
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.UIManagerHelper
import com.facebook.react.uimanager.events.Event
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.serialization.SerializationException
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class LannelioMapViewProxy(context: Context) : FrameLayout(context), ILanneLioPlanMessageListener {

  companion object {
    /**
     * encodeDefaults writes properties that still hold their default values, so every field
     * appears in the JSON sent to JS; ignoreUnknownKeys only affects decoding.
     */
    private val json = Json { encodeDefaults = true; ignoreUnknownKeys = true }

    const val EVENT_PLAN_STATUS = "onPlanStatus"
    const val EVENT_VISITED_CLICK = "onVisitedClick"
    const val EVENT_BOOTH_CLICK = "onBoothClick"
    const val EVENT_BOOKMARK_CLICK = "onBookmarkClick"
    const val EVENT_CATEGORY_CLICK = "onCategoryClick"
    const val EVENT_FLOOR_ACTIVATED = "onFloorActivated"
    const val EVENT_CURRENT_POSITION_CHANGED = "onCurrentPositionChanged"
    const val EVENT_DETAILS = "onDetails"
    const val EVENT_DIRECTION = "onDirection"
    const val EVENT_EXHIBITOR_CUSTOM_BUTTON_CLICK = "onExhibitorCustomButtonClick"

    /**
     * Shared by every instance and keyed by React view tag; a view stays referenced here until
     * unregisterView removes its tag.
     */
    private val viewRegistry = mutableMapOf<Int, LannelioMapViewProxy>()

    fun registerView(viewTag: Int, view: LannelioMapViewProxy) {
      viewRegistry[viewTag] = view
    }

    fun unregisterView(viewTag: Int) {
      viewRegistry.remove(viewTag)
    }

    fun getView(viewTag: Int): LannelioMapViewProxy? {
      return viewRegistry[viewTag]
    }
  }

  /**
   * The Main dispatcher keeps status collection and the sendEvent calls it makes on the UI thread.
   */
  private val scope = CoroutineScope(Dispatchers.Main)
  private var statusJob: Job? = null

  var presenter: ILanneLioPlanPresenter? = null
    private set

  /**
   * The setter removes the previous child first, so this property attaches at most one view at a
   * time; assigning null only clears it.
   */
  private var presenterView: View? = null
    set(value) {
      field?.let { removeView(it) }
      field = null

      if (value == null) {
        return
      }

      // A View can have only one parent, and addView throws if the child is still attached
      // elsewhere.
      if (value.parent != null) {
        (value.parent as? ViewGroup)?.removeView(value)
      }

      field = value
      addView(
        value,
        LayoutParams(
          LayoutParams.MATCH_PARENT,
          LayoutParams.MATCH_PARENT
        )
      )

      (value as? WebView)?.let { webView ->
        webView.post {
          // Posted so the resume runs on a later pass of the message loop, after addView has
          // completed.
          webView.onResume()
          webView.resumeTimers()
        }
      }

      // When this layout already has a size, the child is measured and placed at exactly that size
      // so it appears without waiting for another layout pass; otherwise the request defers sizing
      // until this view is measured.
      if (width > 0 && height > 0) {
        value.measure(
          View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
          View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY)
        )
        value.layout(0, 0, width, height)
      } else {
        value.requestLayout()
      }
    }

  /**
   * The old status job is cancelled and the old view removed before the presenter is swapped, so
   * no status from the previous presenter is forwarded; the new view is installed last, after the
   * listener and collector exist.
   */
  fun applyPresenter(newPresenter: ILanneLioPlanPresenter) {
    statusJob?.cancel()
    presenterView = null
    presenter = newPresenter

    presenter?.setMessageListener(this)
    statusJob = scope.launch {
      newPresenter.planStatusFlow.collect { status ->
        val statusString = status.toString()
        val eventData = Arguments.createMap()
        eventData.putString("status", statusString)

        // An error status adds an "error" key beside "status", so JS receives both the status text
        // and its message.
        if (status is LanneLioPlanStatus.Error) {
          val errorMessage = status.error.toMessage()
          eventData.putString("error", errorMessage)
          Logger.e("Plan status error: $errorMessage")
        }

        sendEvent(EVENT_PLAN_STATUS, eventData)
      }
    }

    presenterView = newPresenter.view
  }

  /**
   * Reclaims the WebView from its old parent (if any) and ensures it's a direct child
   * of this view with proper layout. Resumes the WebView and retriggers message listener
   * and layout.
   */
  private fun reclaimAndResumeWebView() {
    // addView in this method bypasses the presenterView setter, so that field keeps its earlier
    // value, which onDetachedFromWindow compares against.
    val pw = presenter ?: return
    val view = pw.view

    // Step 1: Reclaim from old parent if needed
    if (view.parent != this) {
      val parent = view.parent
      if (parent is ViewGroup) {
        parent.removeView(view)
      }
      addView(
        view,
        LayoutParams(
          LayoutParams.MATCH_PARENT,
          LayoutParams.MATCH_PARENT
        )
      )
    }

    // Step 2: Resume the WebView
    (view as? WebView)?.apply {
      onResume()
      resumeTimers()
    }

    // Step 3: Retrigger message listener
    pw.setMessageListener(this)

    // Step 4: Request fresh layout and force repaint
    view.requestLayout()
    view.postInvalidateOnAnimation()
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()

    // Only reclaim if no child view is attached yet
    if (presenter != null && childCount == 0) {
      // childCount is 0 after onDetachedFromWindow removed the view, so reattaching brings it
      // back; posting defers the child change until attach dispatch has finished.
      this.post { reclaimAndResumeWebView() }
    }
  }

  override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
    super.onWindowFocusChanged(hasWindowFocus)
    // This runs on every focus gain; when the view is already this layout's child, step 1 is
    // skipped and only the resume, listener and layout steps repeat.
    if (hasWindowFocus && presenter != null) {
      reclaimAndResumeWebView()
    }
  }

  override fun onVisibilityChanged(changedView: View, visibility: Int) {
    super.onVisibilityChanged(changedView, visibility)
    if (visibility == View.VISIBLE && presenter != null) {
      reclaimAndResumeWebView()
    }
  }

  override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
    super.onLayout(changed, left, top, right, bottom)
    // Posting avoids adding a child while this layout pass is still running.
    if (presenter != null && childCount == 0) {
      this.post { reclaimAndResumeWebView() }
    }
  }

  override fun onDetachedFromWindow() {
    super.onDetachedFromWindow()
    // Status collection is not restarted on reattach; only applyPresenter starts a new job.
    statusJob?.cancel()

    val view = presenterView
    if (view != null && view.parent === this) {
      (view as? WebView)?.onPause()
      removeView(view)
    }
  }

  /**
   * Success values become a JSON string under "data" rather than a nested map, so JS must parse
   * it; on a serialization failure the event is still sent, carrying "error" instead.
   */
  private inline fun <reified T> handleMessage(
    result: LanneLioResult<T>,
    from: LanneLioLinkType,
    eventName: String
  ) {
    val eventData = Arguments.createMap()

    when (result) {
      is LanneLioResult.Success -> {
        try {
          val dataJson = json.encodeToString(result.value)
          eventData.putString("data", dataJson)
        } catch (e: SerializationException) {
          Logger.e("Failed to serialize event data for $eventName", e)
          eventData.putString("error", e.message ?: "Serialization error")
        }
      }
      is LanneLioResult.Failure -> {
        eventData.putString("error", result.error.toMessage())
      }
    }

    // Every forwarded event carries the link type's string form under "expoKey", whether it
    // succeeded or failed.
    eventData.putString("expoKey", from.toString())
    sendEvent(eventName, eventData)
  }

  private fun sendEvent(eventName: String, params: WritableMap) {
    // Events are dropped when the context is not a ReactContext; id is this view's React tag and
    // selects the receiving JS component.
    val reactContext = context as? ReactContext ?: return
    val surfaceId = UIManagerHelper.getSurfaceId(reactContext)
    UIManagerHelper.getEventDispatcherForReactTag(reactContext, id)?.dispatchEvent(
      SimpleEvent(eventName, surfaceId, id, params)
    )
  }

  override fun bookmarkDidClick(bookmark: LanneLioResult<LanneLioBookmark>, from: LanneLioLinkType) {
    handleMessage(bookmark, from, EVENT_BOOKMARK_CLICK)
  }

  override fun boothDidClick(boothEvent: LanneLioResult<LanneLioBoothClickEvent>, from: LanneLioLinkType) {
    handleMessage(boothEvent, from, EVENT_BOOTH_CLICK)
  }

  override fun categoryDidClick(category: LanneLioResult<LanneLioCategory>, from: LanneLioLinkType) {
    handleMessage(category, from, EVENT_CATEGORY_CLICK)
  }

  override fun consoleMessageDidReceive(
    message: LanneLioResult<LanneLioConsoleMessage>,
    from: LanneLioLinkType
  ) {
    // Not forwarded to JS
  }

  /**
   * The payload type is nullable, so a success may carry a null direction.
   */
  override fun directionDidBuild(direction: LanneLioResult<LanneLioDirection?>, from: LanneLioLinkType) {
    handleMessage(direction, from, EVENT_DIRECTION)
  }

  override fun currentFloorDidChange(floor: LanneLioResult<LanneLioFloor>, from: LanneLioLinkType) {
    handleMessage(floor, from, EVENT_FLOOR_ACTIVATED)
  }

  override fun currentPositionDidChange(
    position: LanneLioResult<LanneLioPosition>,
    from: LanneLioLinkType
  ) {
    handleMessage(position, from, EVENT_CURRENT_POSITION_CHANGED)
  }

  override fun visitedDidClick(
    visitedEvent: LanneLioResult<LanneLioVisitedClickEvent>,
    from: LanneLioLinkType
  ) {
    handleMessage(visitedEvent, from, EVENT_VISITED_CLICK)
  }

  override fun windowErrorDidReceive(error: LanneLioResult<LanneLioWindowError>, from: LanneLioLinkType) {
    // Not forwarded to JS
  }

  override fun detailsDidClick(details: LanneLioResult<LanneLioDetails?>, from: LanneLioLinkType) {
    handleMessage(details, from, EVENT_DETAILS)
  }

  override fun exhibitorCustomButtonDidClick(
    buttonEvent: LanneLioResult<LanneLioCustomButtonEvent>,
    from: LanneLioLinkType
  ) {
    handleMessage(buttonEvent, from, EVENT_EXHIBITOR_CUSTOM_BUTTON_CLICK)
  }

  private class SimpleEvent(
    private val name: String,
    surfaceId: Int,
    viewTag: Int,
    private val eventData: WritableMap
  ) : Event<SimpleEvent>(surfaceId, viewTag) {

    override fun getEventName(): String {
      return name
    }

    override fun getEventData(): WritableMap {
      return eventData
    }

    /**
     * A constant key means events with the same name and view tag are indistinguishable to the
     * dispatcher whenever it coalesces events.
     */
    override fun getCoalescingKey(): Short {
      return 0
    }
  }
}
