/*
 * Checks the offline plan store of SelroZaModule as the bridge would call it through PlanHarness:
 * downloads from the servers StandInServers starts, and unzips of bundled assets or zip files on
 * disk. Before each test every downloaded plan is removed through LanneLioPlan.downloader so
 * listings start empty, and after each test stop restores stdout. downloaded lists the stored
 * plans, optionally for one expo key, as the text of the resolved value.
 */
package com.selroza

import com.lannelio.fplan.api.app.LanneLioPlan
import java.io.File
import kotlin.io.path.createTempDirectory
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import servers.StandInServers

@RunWith(RobolectricTestRunner::class)
class OfflinePlansTest {
    private lateinit var app: PlanHarness

    @Before
    fun start() {
        StandInServers.start()
        app = PlanHarness()
        runBlocking { LanneLioPlan.downloader.removeAllDownloadedPlans() }
    }

    @After
    fun stop() = app.close()

    /**
     * A null key lists every stored plan; the resolved value's toString is the JSON compared
     * below.
     */
    private fun downloaded(expoKey: String? = null) =
        settled { app.module.getDownloadedPlansInfo(expoKey, it) }.value.toString()

    @Test
    fun downloadPlanStoresTheLatestVersionThatTheServiceHolds() {
        // The download resolves with the newest version that the service holds, 2 for "demo".
        assertEquals("LanneLioDownloadedPlanInfo(expoKey=demo, version=2)", settled { app.module.downloadPlan("demo", it) }.value)
        settled { app.module.downloadPlan("hall", it) }
        assertEquals("""[{"expoKey":"demo","version":2},{"expoKey":"hall","version":1}]""", downloaded())
        // Asking for "DEMO" still finds "demo", so the lookup does not depend on letter case.
        assertEquals("""[{"expoKey":"demo","version":2}]""", downloaded("DEMO"))
    }

    @Test
    fun unzipPlanTakesABundledAssetOrAPath() {
        // The asset "demo_1" is split into key and version at its underscore, giving expo key
        // demo, version 1.
        assertEquals("LanneLioDownloadedPlanInfo(expoKey=demo, version=1)", settled { app.module.unzipPlan("demo_1", it) }.value)
        assertEquals("LanneLioDownloadedPlanInfo(expoKey=fair, version=1)", settled { app.module.unzipPlan("../examples/fair_1.zip", it) }.value)
        assertEquals("""[{"expoKey":"demo","version":1},{"expoKey":"fair","version":1}]""", downloaded())
        val springFair = File(createTempDirectory().toFile(), "spring_fair_3.zip")
        File("../examples/fair_1.zip").copyTo(springFair)
        // "spring_fair_3.zip" gives key spring_fair and version 3, so only the last underscore
        // separates the version.
        assertEquals("LanneLioDownloadedPlanInfo(expoKey=spring_fair, version=3)", settled { app.module.unzipPlan(springFair.path, it) }.value)
        assertEquals("""[{"expoKey":"spring_fair","version":3}]""", downloaded("spring_fair"))
    }

    @Test
    fun removalsKeepTheNewestVersionOrDropPlans() {
        settled { app.module.unzipPlan("demo_1", it) }
        settled { app.module.downloadPlan("demo", it) }
        settled { app.module.downloadPlan("hall", it) }
        // These removals take no promise, so idle gives their work time to finish before listing;
        // demo's version 1 from the unzip is dropped while version 2 stays.
        app.module.removeOldVersionsOfDownloadedPlans("demo")
        idle()
        assertEquals("""[{"expoKey":"demo","version":2},{"expoKey":"hall","version":1}]""", downloaded())
        // The version is sent as a number, which map stores as 1.0, the way the bridge delivers
        // it.
        app.module.removeDownloadedPlan(map("expoKey" to "hall", "version" to 1))
        idle()
        assertEquals("""[{"expoKey":"demo","version":2}]""", downloaded())
        app.module.removeAllDownloadedPlans()
        idle()
        assertEquals("[]", downloaded())
    }

    @Test
    fun mistakesAreRejected() {
        // A blank key is rejected with "Invalid expo key", before any request is made.
        assertEquals("DOWNLOAD_ERROR Invalid expo key", settled { app.module.downloadPlan("  ", it) }.rejection)
        assertEquals(
            "DOWNLOAD_ERROR Downloading plan error: https://app.floorplans.example/api/v2/expo-offline/nosuchexpo/get-or-create/latest",
            settled { app.module.downloadPlan("nosuchexpo", it) }.rejection
        )
        assertEquals("FILE_NOT_FOUND Asset not found: nosuchplan_1.zip", settled { app.module.unzipPlan("nosuchplan_1", it) }.rejection)
    }
}
