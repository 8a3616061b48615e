/*
 * Drives the view with tag 11, created in start for expo key "demo", and checks the traffic
 * between the native module and the plan page in its WebView through Robolectric's ShadowWebView.
 * Commands are read back from the last script evaluated, and query answers are fed back through
 * that script's callback by answer. post calls a method of a registered JavaScript interface by
 * reflection, and the resulting view events are read from the stdout lines that PlanHarness
 * captures.
 */
package com.selroza

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The plan page's side: commands sent to it, its answers to queries, and its events. */
@RunWith(RobolectricTestRunner::class)
class PlanPageTest {
    private lateinit var app: PlanHarness

    @Before
    fun start() {
        app = PlanHarness()
        app.view(11, map("settings" to map("expoKey" to "demo")))
    }

    @After
    fun stop() = app.close()

    /**
     * The last evaluated script passes through command before it is compared with the expected
     * command.
     */
    private fun sent(): String = command(app.shadow(11).lastEvaluatedJavascript)

    /** The page answers the last script sent, through the script's callback. */
    private fun answer(json: String) {
        // Only the callback of the most recent script is reachable, so each answer must be given
        // before another script is evaluated.
        app.shadow(11).lastEvaluatedJavascriptCallback.onReceiveValue(json)
    }

    private fun post(handler: String, method: String, message: String) {
        val jsInterface = app.shadow(11).getJavascriptInterface(handler)
        // The interface is looked up by name and its one-String method called by reflection, the
        // way the page's JavaScript reaches it; idle lets the posted work run.
        jsInterface.javaClass.getMethod(method, String::class.java).invoke(jsInterface, message)
        idle()
    }

    @Test
    fun theReadinessMessageMakesThePlanReady() {
        // The page-finished callback is driven by hand with the last loaded URL before the
        // readiness message is posted.
        app.shadow(11).webViewClient.onPageFinished(app.webView(11), app.shadow(11).lastLoadedUrl)
        idle()
        post("lanneLioMessageHandler", "postMessage", "lanneLioMessageHandler")
        assertEquals(
            listOf("Loading(percentage=0)", "Initialization", "Ready"),
            app.events().map { it.substringAfter("\"status\":\"").substringBefore('"') })
    }

    @Test
    fun eachActionSendsItsCommandToThePage() {
        val module = app.module
        // Each action's expected command shows its conversion: floors get empty shortName and
        // description and disabled false, null booth ids are dropped, position numbers print as
        // doubles, selectRoute keeps only strings and maps, and an empty route shows the search
        // instead.
        val actions = listOf<Pair<() -> Unit, String>>(
            { module.switchView(11) } to "___fp.switchView()",
            { module.zoomIn(11) } to "___fp.zoomIn()",
            { module.zoomOut(11) } to "___fp.zoomOut()",
            { module.fitBounds(11) } to "___fp.fitBounds()",
            { module.findLocation(11) } to "___fp.findLocation()",
            { module.activateFloor(11, map("name" to "Level 2", "index" to 2, "active" to true)) } to
                """___fp.activateFloor({"name":"Level 2","shortName":"","description":"","index":2,"active":true,"disabled":false})""",
            { module.highlightBooths(11, array("b12", null, "c3")) } to """___fp.highlightBooths(["b12","c3"])""",
            { module.highlightExhibitors(11, array("acme")) } to """___fp.highlightExhibitors(["acme"])""",
            { module.selectBooth(11, "b12") } to """___fp.selectBooth("b12")""",
            { module.selectCategory(11, null) } to "___fp.selectCategory(null)",
            { module.selectCurrentPosition(11, map("x" to 1.5, "y" to 2, "z" to "L2"), false) } to
                """___fp.selectCurrentPosition({"x":1.5,"y":2.0,"z":"L2"}, false)""",
            { module.selectExhibitor(11, "acme") } to """___fp.selectExhibitor("acme")""",
            { module.selectRoute(11, array("b12", map("x" to 10, "y" to 20), 5)) } to
                """___fp.selectRoute(["b12",{"x":10.0,"y":20.0}])""",
            { module.selectRoute(11, array()) } to "___fp.showSearch()",
            { module.setBookmarks(11, array(map("name" to "ACME", "externalId" to "acme", "bookmarked" to true))) } to
                """___fp.setBookmarks([{"name":"ACME","externalId":"acme","bookmarked":true}])""",
        )
        actions.forEach { (action, command) ->
            action()
            // The command is evaluated only after the main looper runs, so each action is followed
            // by idle.
            idle()
            assertEquals(command, sent())
        }
    }

    @Test
    fun setElementsVisibilityKeepsTheVisibilityItIsNotGiven() {
        app.module.setElementsVisibility(11, map("header" to false))
        idle()
        // The module first asks the page for its current visibility, and sends nothing else until
        // that answer arrives.
        assertEquals("___fp.getVisibility();", app.shadow(11).lastEvaluatedJavascript)
        answer("""{"controls":false,"levels":true,"header":true,"overlay":true}""")
        idle()
        // The header comes from the argument and the other three flags from the page's answer, so
        // flags not given keep their current value.
        assertEquals("""___fp.setVisibility({"controls":false,"levels":true,"header":false,"overlay":true})""", sent())
    }

    @Test
    fun queriesResolveWithWhatThePageAnswers() {
        val module = app.module
        // Each entry is a query, the page's answer, and the resolved value: missing booth,
        // exhibitor and floor fields get defaults, and missing visibility flags default to true.
        val queries = listOf<Triple<(RecordingPromise) -> Unit, String, String>>(
            Triple({ module.boothsList(11, it) }, """[{"id":7,"name":"B12","externalId":"b12","exhibitors":[3]}]""",
                """[{"id":7,"name":"B12","externalId":"b12","isSpecial":false,"layer":{"name":"","description":""},"exhibitors":[3]}]"""),
            Triple({ module.categoriesList(11, it) }, """[{"id":2,"name":"Food","exhibitors":[3]}]""",
                """[{"id":2,"name":"Food","exhibitors":[3]}]"""),
            Triple({ module.exhibitorsList(11, it) }, """[{"id":3,"name":"ACME","booths":[7]}]""",
                """[{"id":3,"name":"ACME","externalId":"","booths":[7]}]"""),
            Triple({ module.getElementsVisibility(11, it) }, """{"levels":false}""",
                """{"controls":true,"levels":false,"header":true,"overlay":true}"""),
            Triple({ module.getFloors(11, it) }, """[{"name":"Level 1","index":1,"active":true}]""",
                """[{"name":"Level 1","shortName":"","description":"","index":1,"active":true,"disabled":false}]"""),
            Triple({ module.getOptimizedRoutes(11, array("b12", map("x" to 1)), it) }, """[{"waypoints":[{"x":1},"b12"]}]""",
                """[{"waypoints":[{"x":1},"b12"]}]"""),
        )
        queries.forEach { (query, answer, resolved) ->
            val promise = RecordingPromise()
            query(promise)
            idle()
            // The answer is given after idle, since the query's script must have been evaluated
            // for its callback to exist.
            answer(answer)
            await { promise.settled }
            assertEquals(resolved, promise.value.toString())
        }
        val broken = RecordingPromise()
        module.boothsList(11, broken)
        idle()
        answer("not a list")
        await { broken.settled }
        // An answer that is not JSON rejects with the query's error code and the parser's message.
        assertTrue(broken.rejection!!.startsWith("BOOTHS_ERROR Unexpected JSON token"))
    }

    @Test
    fun searchIsAnsweredThroughTheBridgeByQueryId() {
        val promise = RecordingPromise()
        app.module.searchText(11, "acme", promise)
        idle()
        // searchText puts a 36-character queryId in the script; the results come back with the
        // same id through LanneLioJsBridge, which is how they find the waiting promise.
        val queryId = Regex("queryId: \"([0-9a-f-]{36})\"").find(app.shadow(11).lastEvaluatedJavascript)!!.groupValues[1]
        val results = """[{"score":0.9,"item":{"id":3,"name":"ACME","externalId":"acme","entity":{"type":"exhibitor"}}},""" +
            """{"score":0.4,"item":{"id":"s1","name":"Keynote","entity":{"type":"talk"}}}]"""
        post("LanneLioJsBridge", "postMessage", org.json.JSONObject().put("queryId", queryId).put("payload", results).toString())
        await { promise.settled }
        // The numeric id 3 comes out as the string "3", and each item's entity field is not passed
        // on.
        assertEquals(
            """[{"score":0.9,"item":{"id":"3","name":"ACME","externalId":"acme"}},{"score":0.4,"item":{"id":"s1","name":"Keynote"}}]""",
            promise.value.toString())
    }

    @Test
    fun pageEventsReachTheViewWithTheirData() {
        // Each entry is the handler method called, the message posted, and the event name the view
        // dispatches.
        val events = listOf(
            Triple("onBoothClick", """{"target":{"id":7,"name":"B12"}}""", "onBoothClick"),
            Triple("onBookmarkClick", """{"name":"ACME","externalId":"acme","bookmarked":true}""", "onBookmarkClick"),
            Triple("onCategoryClick", """{"id":2,"name":"Food"}""", "onCategoryClick"),
            Triple("onFloorActivated", """{"name":"Level 2","index":2,"active":true}""", "onFloorActivated"),
            Triple("onCurrentPositionChanged", """{"x":10,"y":20,"z":2}""", "onCurrentPositionChanged"),
            Triple("onDetails", """{"id":7,"type":"booth","name":"B12"}""", "onDetails"),
            Triple("onDirection", """{"distance":"120 m","time":95,"lines":[{"p0":{"x":1,"y":2},"p1":{"x":3,"y":4}}]}""", "onDirection"),
            Triple("onExhibitorCustomButtonClick", """{"externalId":"acme","buttonNumber":1,"buttonUrl":"https://acme.example/offer"}""",
                "onExhibitorCustomButtonClick"),
            Triple("onVisitedClick", """{"name":"B12","externalId":"b12","visited":true}""", "onVisitedClick"),
        )
        events.forEach { (method, message, event) ->
            post("fplanHandler", method, message)
            val line = app.events().last()
            assertTrue(line, line.startsWith("event 11 $event {\"data\":"))
            // Every event line carries the message under "data" and the view's expo key, printed
            // through its toString.
            assertTrue(line, line.endsWith(""","expoKey":"ExpoKey(key=demo)"}"""))
        }
        post("fplanHandler", "onDetails", "null")
        // The message "null" is passed on as the string "null" under data.
        assertEquals("""event 11 onDetails {"data":"null","expoKey":"ExpoKey(key=demo)"}""", app.events().last())
        post("fplanHandler", "onBoothClick", "not json")
        // A message that is not JSON still dispatches the event, with an error in place of data.
        assertTrue(app.events().last().startsWith("""event 11 onBoothClick {"error":"Plan message error: Unexpected JSON token"""))
    }
}
