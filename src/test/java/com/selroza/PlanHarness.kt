/*
 * Boots MainActivity under Robolectric and takes from its React Native instance manager the native
 * module and view manager that the tests drive. It also redirects stdout into a buffer, where view
 * events are printed. RecordingPromise keeps how a promise settled. settled, await and idle drive
 * the main looper so that work posted back from other threads runs. map and array build bridge
 * arguments the way JS values arrive, with every number as a double.
 */
package com.selroza

import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import com.caldaro.MainActivity
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.Promise
import com.facebook.react.uimanager.ThemedReactContext
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView

/** The app started as MainActivity starts it, with the "LannelioViewManager" module it registers. */
internal class PlanHarness {
    /**
     * setup takes the activity through its lifecycle, which gives the React host an instance
     * manager to read below.
     */
    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val manager = (activity.application as ReactApplication).reactNativeHost.reactInstanceManager
    /**
     * The casts fail at once if the names register objects of another type.
     */
    val module = manager.getNativeModule("LannelioViewManager") as SelroZaModule
    private val viewManager = manager.getViewManager("LannelioView") as LannelioViewManager
    private val printed = ByteArrayOutputStream()
    private val stdout = System.out

    init {
        // Output is redirected as soon as the harness is built, so close must run after each test
        // or later output stays in this buffer.
        System.setOut(PrintStream(printed, true))
    }

    /** Creates a LannelioView with the given props in the root view, as the bridge does. */
    fun view(tag: Int, props: JavaOnlyMap): LannelioMapViewProxy {
        // The view needs a current React context; the !! throws if the instance has not created
        // one yet.
        val view = viewManager.createView(tag, ThemedReactContext(manager.currentReactContext!!, activity))
        manager.rootView!!.addView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        viewManager.updateProperties(view, props)
        // idle lets the work that the new props post to the main looper run before the view is
        // returned.
        idle()
        return view
    }

    /**
     * The WebView is reached through the proxy registered under the view's tag, not through the
     * returned view.
     */
    fun webView(tag: Int): WebView = LannelioMapViewProxy.getView(tag)!!.presenter!!.view as WebView

    fun shadow(tag: Int): ShadowWebView = shadowOf(webView(tag))

    /** The view events dispatched so far, one "event <tag> <name> <data>" line each. */
    fun events(): List<String> = printed.toString().lines().filter { it.startsWith("event ") }

    fun close() {
        System.setOut(stdout)
    }
}

internal class RecordingPromise : Promise {
    var value: Any? = null
    var rejection: String? = null
    /**
     * settled distinguishes a resolve with null from no settle at all, which value alone cannot.
     */
    var settled = false

    override fun resolve(value: Any?) {
        this.value = value
        settled = true
    }

    override fun reject(code: String, message: String?) {
        rejection = "$code $message"
        settled = true
    }

    /**
     * The throwable is dropped, so the rejection text is the same whichever reject is called.
     */
    override fun reject(code: String, message: String?, throwable: Throwable?) = reject(code, message)
}

/** Runs the main looper, letting work on other threads come back, until the condition holds. */
internal fun await(condition: () -> Boolean) {
    // Up to 1000 rounds of idling and a 10 ms sleep, roughly 10 s, before the test fails; the
    // condition is checked right after each idle.
    repeat(1000) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(10)
    }
    fail("Timed out")
}

internal fun idle() {
    // Unlike await this always runs ten rounds, about 100 ms, for calls that give no promise to
    // wait on.
    repeat(10) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/**
 * The call gets a fresh promise, then the looper runs until it resolves or rejects.
 */
internal fun settled(call: (RecordingPromise) -> Unit): RecordingPromise =
    RecordingPromise().also { promise -> call(promise); await { promise.settled } }

internal fun map(vararg entries: Pair<String, Any?>): JavaOnlyMap = JavaOnlyMap().apply {
    entries.forEach { (key, value) ->
        when (value) {
            // Every Number is stored as a double, so map("index" to 2) holds 2.0; values of other
            // types are not put into the map.
            null -> putNull(key)
            is String -> putString(key, value)
            is Boolean -> putBoolean(key, value)
            is Number -> putDouble(key, value.toDouble())
            is JavaOnlyMap -> putMap(key, value)
            is JavaOnlyArray -> putArray(key, value)
        }
    }
}

internal fun array(vararg values: Any?): JavaOnlyArray = JavaOnlyArray().apply {
    // Numbers become doubles here too, while strings, maps and null are pushed unchanged.
    values.forEach { pushValue(if (it is Number) it.toDouble() else it) }
}
