/*
 * Tests the plan SDK's shared parts through PlanHarness: the location provider in `device` is
 * installed as the global shared provider before each test and cleared after it. Tests then create
 * plan views, drive the SDK through the delegate it gave that provider, and check what reaches the
 * page, the error reports collected by StandInServers and the view's events. The debug-mode test
 * needs no harness view. It builds a presenter directly and calls its WebView's JavaScript
 * interfaces by reflection, as the page would, then checks what the message listener got.
 */
package com.selroza

import com.lannelio.fplan.api.app.ILanneLioPlanMessageListener
import com.lannelio.fplan.api.app.LanneLioPlan
import com.lannelio.fplan.api.app.model.LanneLioError
import com.lannelio.fplan.api.app.model.LanneLioLinkType
import com.lannelio.fplan.api.app.model.LanneLioResult
import com.lannelio.fplan.api.locationProvider.ILanneLioLocationProvider
import com.lannelio.fplan.api.locationProvider.LanneLioLocationProviderDelegate
import com.lannelio.fplan.api.locationProvider.model.LanneLioFloorType
import com.lannelio.fplan.api.locationProvider.model.LanneLioLocationProviderType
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
import android.webkit.WebView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import servers.StandInServers

/** The plan SDK's own parts: the global location provider, error reports and the debug handlers. */
@RunWith(RobolectricTestRunner::class)
class PlanSdkTest {
    private lateinit var app: PlanHarness

    /**
     * Its only behaviour is recording start and stop in isLocationUpdating and holding the
     * delegate. The tests never set that delegate themselves, so the `!!` at each use depends on
     * view creation having handed one over.
     */
    private val device = object : ILanneLioLocationProvider {
        override var lanneLioLocationProviderDelegate: LanneLioLocationProviderDelegate? = null
        override var isLocationUpdating = false
        override fun startUpdatingLocation() { isLocationUpdating = true }
        override fun stopUpdatingLocation() { isLocationUpdating = false }
    }

    @Before
    fun start() {
        LanneLioPlan.globalLocationProvider.sharedProvider = device
        app = PlanHarness()
    }

    @After
    fun stop() {
        // The provider is global to the SDK, so it must be cleared here. Otherwise the next test
        // would start with this test's provider and its delegate.
        LanneLioPlan.globalLocationProvider.sharedProvider = null
        app.close()
    }

    @Test
    fun theGlobalProviderHandsValidPositionsToThePlan() {
        app.view(11, map("settings" to map("expoKey" to "demo")))
        // Creating a view with an expo key is what starts updating on the shared provider.
        assertTrue(device.isLocationUpdating)
        // A NaN angle does not block the position. It reaches the page as {"x":1.5,"y":2.0,"z":2}:
        // the floor Index(2) becomes a plain number and the angle is left out.
        device.lanneLioLocationProviderDelegate!!.positionDidChange(LanneLioPosition(x = 1.5, y = 2.0, z = LanneLioFloorType.Index(2), angle = Double.NaN))
        idle()
        assertEquals("""___fp.selectCurrentPosition({"x":1.5,"y":2.0,"z":2}, true)""", command(app.shadow(11).lastEvaluatedJavascript))
        // An infinite x is dropped. The last evaluated script is still the previous position, so
        // nothing new was sent to the page.
        device.lanneLioLocationProviderDelegate!!.positionDidChange(LanneLioPosition(x = Double.POSITIVE_INFINITY, y = 2.0))
        idle()
        assertEquals("""___fp.selectCurrentPosition({"x":1.5,"y":2.0,"z":2}, true)""", command(app.shadow(11).lastEvaluatedJavascript))
    }

    @Test
    fun aProviderErrorFailsThePlanAndIsReported() {
        StandInServers.start()
        app.view(11, map("settings" to map("expoKey" to "demo")))
        // Reports are counted before the error so that the wait only passes on a report this error
        // adds, not one left from earlier.
        val reports = StandInServers.errorReports.size
        // The report maps IndoorAtlas to sdk_error_type "IndoorAtlasError" and uses the expo key
        // "demo" as sdk_host. Its message is the error's full text form,
        // "LocationProviderError(cause=null, message=Bluetooth is off)", while the plan's own
        // status event carries only "Bluetooth is off".
        device.lanneLioLocationProviderDelegate!!.errorOccurred(
            LanneLioError.LocationProviderError(message = "Bluetooth is off"), LanneLioLocationProviderType.IndoorAtlas)
        await { StandInServers.errorReports.size > reports }
        assertEquals(
            """{"sdk_os_name":"Android","message":"LocationProviderError(cause=null, message=Bluetooth is off)","sdk_host":"demo","sdk_error_type":"IndoorAtlasError"}""",
            StandInServers.errorReports.last())
        assertTrue(app.events().last().endsWith(""""error":"Bluetooth is off"}"""))
    }

    @Test
    fun debugModeHandsConsoleMessagesAndWindowErrorsToTheListener() {
        // Holds console texts and window error messages in arrival order. For a window error that
        // could not be read, it holds the error object itself.
        val received = mutableListOf<Any>()
        val listener = object : ILanneLioPlanMessageListener {
            override fun categoryDidClick(category: LanneLioResult<LanneLioCategory>, from: LanneLioLinkType) = Unit
            override fun detailsDidClick(details: LanneLioResult<LanneLioDetails?>, from: LanneLioLinkType) = Unit
            override fun currentFloorDidChange(floor: LanneLioResult<LanneLioFloor>, from: LanneLioLinkType) = Unit
            override fun currentPositionDidChange(position: LanneLioResult<LanneLioPosition>, from: LanneLioLinkType) = Unit
            override fun boothDidClick(boothEvent: LanneLioResult<LanneLioBoothClickEvent>, from: LanneLioLinkType) = Unit
            override fun visitedDidClick(visitedEvent: LanneLioResult<LanneLioVisitedClickEvent>, from: LanneLioLinkType) = Unit
            override fun bookmarkDidClick(bookmark: LanneLioResult<LanneLioBookmark>, from: LanneLioLinkType) = Unit
            override fun directionDidBuild(direction: LanneLioResult<LanneLioDirection?>, from: LanneLioLinkType) = Unit
            override fun exhibitorCustomButtonDidClick(buttonEvent: LanneLioResult<LanneLioCustomButtonEvent>, from: LanneLioLinkType) = Unit
            override fun consoleMessageDidReceive(message: LanneLioResult<LanneLioConsoleMessage>, from: LanneLioLinkType) {
                received += message.getOrNull()!!.message
            }
            override fun windowErrorDidReceive(error: LanneLioResult<LanneLioWindowError>, from: LanneLioLinkType) {
                // A window error whose payload can be read adds its errorMessage. Otherwise the
                // result's error is added, which the last assertion expects to be a
                // PlanMessageError.
                received += error.getOrNull()?.errorMessage ?: error.errorOrNull()!!
            }
        }
        // With debug mode on, the presenter's WebView registers the ConsoleMessage and
        // WindowOnError interfaces that the following lines look up.
        val presenter = LanneLioPlan.createPlanPresenter(LanneLioLinkType.ExpoKey("demo"), messageListener = listener, isDebugModeEnabled = true)
        val page = shadowOf(presenter.view as WebView)
        // The console args ["tiles","slow"] reach the listener joined by one space, as "tiles
        // slow".
        page.getJavascriptInterface("ConsoleMessage").let { it.javaClass.getMethod("postMessage", String::class.java).invoke(it, """{"type":"warn","args":["tiles","slow"]}""") }
        val windowError = page.getJavascriptInterface("WindowOnError")
        windowError.javaClass.getMethod("postMessage", String::class.java).invoke(windowError,
            """{"name":"windowOnError","column":4,"line":12,"stack":"at plan.js:12:4","errorName":"TypeError","errorMessage":"x is undefined"}""")
        // Only a name and none of the error fields, so this message reaches the listener as a
        // failed result rather than a window error.
        windowError.javaClass.getMethod("postMessage", String::class.java).invoke(windowError, """{"name":"windowOnError"}""")
        idle()
        assertEquals(listOf("tiles slow", "x is undefined"), received.take(2))
        assertTrue(received[2] is LanneLioError.PlanMessageError)
    }
}
