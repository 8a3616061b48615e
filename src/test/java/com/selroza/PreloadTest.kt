/*
 * Tests plan preloading through the harness's module. preloadPlan resolves with an id,
 * getPreloadedPlansInfo lists each plan's id and a description, and a view created with
 * preloadedPlanId reuses that plan's presenter. Plans can be removed singly or all at once. The
 * preloader is shared by the SDK, so stop removes every preloaded plan before closing the harness,
 * which keeps plans from leaking into the next test.
 */
package com.selroza

import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PreloadTest {
    private lateinit var app: PlanHarness

    @Before
    fun start() {
        app = PlanHarness()
    }

    @After
    fun stop() {
        app.module.removeAllPreloadedPlans()
        app.close()
    }

    private fun preloaded(): ReadableArray = settled { app.module.getPreloadedPlansInfo(it) }.value as ReadableArray

    @Test
    fun aPreloadedPlanIsListedAndTakenByTheView() {
        val id = settled { app.module.preloadPlan(map("expoKey" to "demo", "params" to map("lang" to "en")), it) }.value as String
        assertEquals(id, preloaded().getMap(0)!!.getString("preloadedId"))
        // The description is the link's text form, here ExpoKey(key=demo).
        assertEquals("ExpoKey(key=demo)", preloaded().getMap(0)!!.getString("description"))

        val view = app.view(11, map("preloadedPlanId" to id))
        assertEquals("https://demo.plans.example?lang=en&allowConsent=false&disableGps=true", app.shadow(11).lastLoadedUrl)
        val settings = settled { app.module.getSettings(11, it) }.value as ReadableMap
        assertEquals("demo", settings.getString("expoKey"))
        // The view reuses the exact presenter the preloader holds, not a new one. The plan also
        // stays listed, since single() finds exactly one entry.
        assertSame(view.presenter, com.lannelio.fplan.api.app.LanneLioPlan.preloader.getPreloadedPlanPresenter(
            com.lannelio.fplan.api.app.LanneLioPlan.preloader.preloadedPlansInfo.single()))
    }

    @Test
    fun preloadedPlansAreRemovedOneByOneOrAll() {
        val demo = settled { app.module.preloadPlan(map("expoKey" to "demo"), it) }.value as String
        settled { app.module.preloadPlan(map("expoKey" to "hall"), it) }
        // An unknown id is ignored without error. Only the removal of "demo" changes the list,
        // leaving one plan.
        app.module.removePreloadedPlan("not-a-plan-id")
        app.module.removePreloadedPlan(demo)
        assertEquals(1, preloaded().size())
        assertEquals("ExpoKey(key=hall)", preloaded().getMap(0)!!.getString("description"))
        app.module.removeAllPreloadedPlans()
        assertEquals(0, preloaded().size())
    }

    @Test
    fun settingsWithoutAPlanAreRejected() {
        // A blank expo key counts as no plan, so the promise is rejected with INVALID_SETTINGS.
        assertEquals("INVALID_SETTINGS Invalid settings for preload", settled { app.module.preloadPlan(map("expoKey" to " "), it) }.rejection)
    }
}
