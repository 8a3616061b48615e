/*
 * Tests the plan view through the harness's native module. Settings turn into a loaded URL, where
 * the given params come first and allowConsent=false&disableGps=true always follows. getSettings
 * reads the kept settings back. Other cases cover a downloaded plan served from localhost by the
 * WebView client, parameters sent with or without saving, a reload through a placeholder page, and
 * the loading timeout. The file also holds `command`, which PlanSdkTest uses too. It pulls the
 * statement out of the try block that wraps each script sent to the page, and returns the whole
 * script when there is no such block.
 */
package com.selroza

import android.net.Uri
import android.webkit.WebResourceRequest
import com.facebook.react.bridge.ReadableMap
import com.lannelio.fplan.api.app.LanneLioPlan
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import servers.StandInServers

@RunWith(RobolectricTestRunner::class)
class PlanViewTest {
    private lateinit var app: PlanHarness

    @Before
    fun start() {
        app = PlanHarness()
    }

    @After
    fun stop() = app.close()

    /**
     * Gives the resolved value of getSettings as JSON text, so whole settings can be compared with
     * one string.
     */
    private fun settings(tag: Int) = settled { app.module.getSettings(tag, it) }.value.toString()

    @Test
    fun settingsBuildAPresenterThatLoadsThePlanWithItsParameters() {
        // The expo key " demo " is trimmed: both the host and the kept settings show "demo".
        app.view(11, map("settings" to map("expoKey" to " demo ", "params" to map("lang" to "en"), "debugEnabled" to true)))
        assertEquals("https://demo.plans.example?lang=en&allowConsent=false&disableGps=true", app.shadow(11).lastLoadedUrl)
        assertEquals("""{"expoKey":"demo","params":{"lang":"en"},"debugEnabled":true}""", settings(11))
        assertTrue(app.events().single().endsWith("""onPlanStatus {"status":"Loading(percentage=0)"}"""))
        // An unknown tag is rejected, with the code and message joined by one space in
        // `rejection`.
        assertEquals("NOT_FOUND Plan not found", settled { app.module.getSettings(99, it) }.rejection)
        // A null debugEnabled is accepted. The param value is percent-encoded as UTF-8, so "Café"
        // becomes Caf%C3%A9.
        app.view(13, map("settings" to map("expoKey" to "demo", "params" to map("name" to "Café"), "debugEnabled" to null)))
        assertEquals("https://demo.plans.example?name=Caf%C3%A9&allowConsent=false&disableGps=true", app.shadow(13).lastLoadedUrl)
    }

    @Test
    fun aDownloadedPlanIsServedByTheAssetLoader() {
        StandInServers.start()
        // The downloader is shared by the whole SDK, so plans left by an earlier test are removed
        // before downloading.
        runBlocking { LanneLioPlan.downloader.removeAllDownloadedPlans() }
        settled { app.module.downloadPlan("demo", it) }
        app.view(12, map("settings" to map("downloadedExpoKey" to "demo")))
        val url = app.shadow(12).lastLoadedUrl
        assertEquals("https://localhost/index.html?allowConsent=false&disableGps=true", url)
        // The page comes from the WebView client itself, not from the network. Its body is the
        // downloaded plan's page.
        val page = app.shadow(12).webViewClient.shouldInterceptRequest(app.webView(12), object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })
        assertTrue(page!!.data.readBytes().decodeToString().contains("Offline plan \"demo\", version 2"))
    }

    @Test
    fun paramsAreSentToThePlanAndOnlySavedOnesAreKept() {
        app.view(11, map("settings" to map("expoKey" to "demo", "params" to map("lang" to "en"))))
        // Saved parameters are merged into the kept params after the existing ones, giving
        // {"lang":"en","kiosk":"1"}.
        app.module.setParams(11, map("kiosk" to "1"), true)
        assertEquals("___fp.applyParameters('kiosk=1')", command(app.shadow(11).lastEvaluatedJavascript))
        // Sent to the page only: "theme" is missing from the settings read afterwards.
        app.module.setParams(11, map("theme" to "dark"), null)
        assertEquals("___fp.applyParameters('theme=dark')", command(app.shadow(11).lastEvaluatedJavascript))
        assertEquals("""{"expoKey":"demo","params":{"lang":"en","kiosk":"1"},"debugEnabled":false}""", settings(11))
        // "LANG" removes the saved "lang", so saved parameter names are matched without regard to
        // case.
        app.module.removeSavedParams(11, array("LANG"))
        assertEquals("""{"expoKey":"demo","params":{"kiosk":"1"},"debugEnabled":false}""", settings(11))
    }

    @Test
    fun reloadPlanLoadsTheNewLinkAfterAPlaceholder() {
        app.view(11, map("settings" to map("expoKey" to "demo")))
        app.module.reloadPlan(11, map("expoKey" to "hall", "params" to map("lang" to "de")))
        // The reload first shows an HTML placeholder through loadDataWithBaseURL. The new link
        // only loads after main looper time passes.
        assertEquals("text/html", app.shadow(11).lastLoadDataWithBaseURL.mimeType)
        org.robolectric.shadows.ShadowLooper.idleMainLooper(1100, java.util.concurrent.TimeUnit.MILLISECONDS)
        assertEquals("https://hall.plans.example?lang=de&allowConsent=false&disableGps=true", app.shadow(11).lastLoadedUrl)
        assertEquals("""{"expoKey":"hall","params":{"lang":"de"},"debugEnabled":false}""", settings(11))
    }

    @Test
    fun aPlanThatDoesNotLoadTimesOut() {
        app.view(11, map("settings" to map("expoKey" to "demo")))
        // No page ever finishes loading here. After 61 seconds on the main looper clock, the last
        // status event is a loading timeout error.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(61, java.util.concurrent.TimeUnit.SECONDS)
        assertTrue(app.events().last().endsWith(
            """onPlanStatus {"status":"Error(error=PlanLoadingError(message=Loading Timeout))","error":"Loading Timeout"}"""))
    }
}

/** The command inside the plan-ready wrapper of a script sent to the page. */
internal fun command(script: String): String =
    Regex("""try \{\s*(.*?)\s*\} catch""", RegexOption.DOT_MATCHES_ALL).find(script)?.groupValues?.get(1) ?: script
