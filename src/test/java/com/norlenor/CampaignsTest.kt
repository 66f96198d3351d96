/*
 * Exercises the SDK's in-app campaigns end to end against the test backend. Campaigns are served
 * as JSON built by the string helpers below and fetched when start() brings an activity to the
 * foreground. Logged events trigger them, and they appear as started activities that displayed()
 * gathers. Tests that open a screen rebuild the recorded intent as a Robolectric activity and
 * drive its views through click() or dialog(). The lists actions and shown belong to one test and
 * only grow, so displayed(n) returns every screen started so far, not just new ones.
 */
package com.norlenor

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import com.dorbevex.android.FAWebView
import com.dorbevex.android.internal.activities.DialogActivity
import com.dorbevex.android.internal.activities.InAppTemplateActivity
import com.dorbevex.android.internal.activities.InAppUrlActivity
import com.dorbevex.android.internal.network.InAppTemplateManager
import com.dorbevex.android.webview.AttributeWebViewLogger
import com.dorbevex.android.webview.CurrentCampaignWebViewLogger
import com.dorbevex.android.webview.FaWebViewLogger
import com.dorbevex.android.webview.InAppWebViewLogger
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class CampaignsTest : SdkTestSupport() {
    /**
     * Filled by the host callback in start(), one "messageId identifier" entry per in-app native
     * action, in call order.
     */
    private val actions = mutableListOf<String>()
    /**
     * Every intent this app's package started, kept across displayed() calls; displayed() drains
     * the started-activity queue into it, so later reads of that queue no longer see these
     * intents.
     */
    private val shown = mutableListOf<Intent>()

    private fun event(name: String) = """{ "type": 2, "name": "$name" }"""

    /**
     * Builds one trigger group whose event entries are joined with commas; extra is spliced in
     * after the triggers array, so it must begin with a comma, as the "unless" campaign's does.
     */
    private fun triggers(logic: String, vararg events: String, extra: String = "") =
        """{ "every_time": false, "triggers": [{ "boolean_logic": "$logic", "events_conf": [${events.joinToString()}] }] $extra }"""

    /**
     * A counter condition on one event: on("buy", 2, ">=") asks for at least two "buy" events
     * under the identifier h-buy.
     */
    private fun on(name: String, threshold: Int = 1, operator: String = "==") =
        """{ "identifier": "h-$name", "threshold": $threshold, "operator": "$operator", "event": ${event(name)} }"""

    private fun classic(id: String, trigger: String? = triggers("or", on("open-$id")), delay: Int = 0) = """{ "id": "$id", "type": "CLASSIC", "delay": $delay,
        "trigger_conf": $trigger, "content": { "message_title": "Title $id", "message_contents": "Text", "dismiss_btn": "Close",
        "buttons": [{ "identifier": "b1", "text": "Open", "action": "url", "url": "https://shop.test/$id" }] } }"""

    /**
     * A template archive with its page, served by the backend; its URL.
     */
    private fun template(): String {
        // Closing the ZipOutputStream inside use finishes the archive before its bytes are read
        // below; without that the served file would not be a complete zip.
        val zip = ByteArrayOutputStream().also { bytes ->
            ZipOutputStream(bytes).use { it.putNextEntry(ZipEntry("index.html")); it.write("<p>offer</p>".toByteArray()) }
        }
        return backend.serveFile("t1.zip", zip.toByteArray())
    }

    private fun serve(vararg campaigns: String) = backend.setCampaigns(JsonParser.parseString("[${campaigns.joinToString()}]").asJsonArray)

    /**
     * Starts the SDK with a host that records its in-app actions, and brings the app to the
     * foreground, which fetches the campaigns.
     */
    private fun start(): ActivityController<Activity> {
        init(object : TestConfiguration(backend.domain, KEY) {
            override fun onInAppNativeAction(actionInfo: NorleNor.ActionInfo) {
                actions += "${actionInfo.messageId} ${actionInfo.identifier}"
            }
        })
        // setup() takes the activity to resumed, and this foreground change is what makes the
        // campaigns request awaited next.
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        await("/api/campaigns")
        // Waiting for the receipt log as well as the request ensures the campaigns are stored
        // before a test logs trigger events.
        awaitLog("FALogNameDidReceiveTheCampaign")
        return activity
    }

    /**
     * The campaign screens the SDK started, waiting up to 10 s for that many.
     */
    private fun displayed(count: Int): List<String> {
        // Polls for up to 10 s; with count 0 the loop never runs, so displayed(0) returns only
        // what is already shown, which tests use to assert that nothing appeared.
        val end = System.currentTimeMillis() + 10_000
        while (shown.size < count && System.currentTimeMillis() < end) {
            advance(1)
            // nextStartedActivity gives null once the queue is empty, which ends the sequence;
            // intents for other packages, such as opened URLs, are dropped.
            generateSequence { shadowOf(app).nextStartedActivity }.filter { it.component?.packageName == app.packageName }.toCollection(shown)
            Thread.sleep(50)
        }
        // A campaign screen is named by its campaign id extra; an intent without that extra falls
        // back to its activity's short class name.
        return shown.map { it.getStringExtra("com.dorbevex.internal.CAMPAIGN_ID") ?: it.component!!.shortClassName }
    }

    private fun logs(name: String, count: Int = 1) = awaitLog(name, count).filter { it.first == name }.map { it.second }

    /**
     * Depth-first search for the first TextView whose text equals the label exactly; the !! fails
     * the test on a missing label, and the advance afterwards lets the click's posted work run.
     */
    private fun View.click(text: String) {
        fun find(view: View): View? = when {
            view is TextView && view.text.toString() == text -> view
            view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
            else -> null
        }
        find(this)!!.performClick()
        advance(1)
    }

    /**
     * Throws a cast error if the newest dialog is not an AlertDialog; the decor view is the root
     * that click() searches.
     */
    private fun dialog() = (ShadowDialog.getLatestDialog() as AlertDialog).window!!.decorView

    @Test
    fun campaignsAreFetchedStoredRemovedAndTheirTemplatesUnpacked() {
        // Three campaigns: a classic one, a template whose archive is unpacked on fetch, and x1
        // with an unknown type and empty content, which must only produce an error log.
        serve(classic("c1"), """{ "id": "t1", "type": "IN_APP_TEMPLATE", "delay": 0, "trigger_conf": ${triggers("or", on("t"))},
            "content": { "url": "${template()}", "display_type": "popup" } }""",
            """{ "id": "x1", "type": "HOLOGRAM", "content": {} }""")
        val activity = start()

        assertEquals(setOf("c1", "t1"), NorleNor.hub.database.allCampaigns.keys)
        val index = File(InAppTemplateManager.getOutFolder("t1"), "index.html")
        assertEquals("<p>offer</p>", index.readText())
        assertTrue(logs("FALogNameCampaignError").any { it.contains("x1") })

        // The second fetch serves only c2, so c1 and t1 must be removed from the store, not merely
        // joined by c2.
        serve(classic("c2"))
        activity.pause().stop()
        Robolectric.buildActivity(Activity::class.java).setup()
        await("/api/campaigns", 2)
        val end = System.currentTimeMillis() + 10_000
        // The keys are stored some time after the request arrives, so they are polled for up to 10
        // s before the assertion.
        while (NorleNor.hub.database.allCampaigns.keys != setOf("c2") && System.currentTimeMillis() < end) advance(1)
        assertEquals(setOf("c2"), NorleNor.hub.database.allCampaigns.keys)
    }

    @Test
    fun triggerRulesDecideWhichCampaignShows() {
        // "and" needs both a and b; "twice" needs buy at least twice; "unless" fires on view
        // except once purchase has been logged.
        serve(
            classic("and", triggers("and", on("a"), on("b"))),
            classic("twice", triggers("or", on("buy", 2, ">="))),
            classic("unless", triggers("or", on("view"), extra = """, "unless_events": { "events": [${event("purchase")}] }""")),
        )
        start()

        // After these four events, "and" has seen only a, "twice" one buy, and "unless" saw
        // purchase before view, so nothing may show yet.
        listOf("a", "purchase", "buy", "view").forEach(NorleNor::logEvent)
        advance(2)
        assertEquals(emptyList<String>(), displayed(0))
        // Now a and b are both logged and buy has reached 2, so exactly "and" and "twice" appear,
        // while "unless" stays blocked.
        NorleNor.logEvent("b")
        NorleNor.logEvent("buy")

        assertEquals(setOf("and", "twice"), displayed(2).toSet())
        assertTrue(logs("FALogNameUnlessConditionsReached").any { it.contains("unless") })
    }

    @Test
    fun theQueueWaitsForTheForegroundAPauseAndTheDelay() {
        NorleNor.InApp.pauseCampaignDisplay()
        serve(classic("later", delay = 5))
        start()

        NorleNor.logEvent("open-later")
        advance(2)
        assertEquals(emptyList<String>(), displayed(0))
        // After resuming, advance(2) is not enough for the campaign's delay of 5; only the further
        // advance(4) lets it show.
        NorleNor.InApp.resumeCampaignDisplay()
        advance(2)
        assertEquals(emptyList<String>(), displayed(0))
        advance(4)
        assertEquals(listOf("later"), displayed(1))
    }

    @Test
    fun aCampaignTriggeredInTheBackgroundShowsOnceOnTheReturnThatAlsoFetches() {
        val ids = (1..4).map { "back$it" }
        serve(*ids.map { classic(it) }.toTypedArray())
        var activity = start()

        ids.forEachIndexed { round, id ->
            activity.pause().stop()
            // Triggered with no activity in the foreground, so the display has to wait for the
            // next return.
            NorleNor.logEvent("open-$id")
            advance(1)
            activity = Robolectric.buildActivity(Activity::class.java).setup()
            // round + 2 counts the first fetch plus one per return, so each return is checked to
            // fetch as well.
            await("/api/campaigns", round + 2)
            displayed(round + 1)
            // The extra time gives any duplicate display a chance to appear, so the exact-list
            // assertion proves each campaign shows only once.
            repeat(10) { advance(1); Thread.sleep(50) }
            assertEquals(ids.take(round + 1), displayed(round + 1))
        }
    }

    @Test
    fun aClassicDialogOpensItsButtonsUrlAndLogsTheDisplayAndTheDismissalOnce() {
        serve(classic("c1"))
        start()
        NorleNor.logEvent("open-c1")
        // shown.single() fails if more than one screen started; the recorded intent is replayed to
        // build the dialog activity.
        val screen = Robolectric.buildActivity(DialogActivity::class.java, displayed(1).let { shown.single() }).setup()

        // Button b1 opens its URL for a result with request code 100, and the dialog screen stays
        // open until that result returns.
        dialog().click("Open")
        val page = shadowOf(screen.get()).nextStartedActivityForResult
        assertEquals("https://shop.test/c1" to 100, page.intent.dataString to page.requestCode)
        assertFalse(screen.get().isFinishing)
        shadowOf(screen.get()).receiveResult(page.intent, Activity.RESULT_CANCELED, null)
        assertTrue(screen.get().isFinishing)
        screen.destroy()
        assertEquals(listOf("c1 b1"), actions)
        assertEquals(listOf("\"c1\""), logs("FALogNameInAppDisplayed"))
        assertEquals(listOf("""{"c1":"b1"}"""), logs("FALogNameInAppDismissed"))
    }

    @Test
    fun anAppRatingLeadsThroughItsSecondScreenToTheStorePage() {
        // An EVALUATION campaign: the global_* texts make up the first dialog and the pos_* texts
        // the screen reached through the positive answer.
        serve("""{ "id": "r1", "type": "EVALUATION", "trigger_conf": ${triggers("or", on("rate"))}, "content": {
            "global_title": "Like us?", "global_pos": "Yes", "global_neg": "No", "global_dismiss": "Later",
            "pos_title": "Thanks", "pos_rate": "Rate", "pos_dismiss": "Not now" } }""")
        start()
        NorleNor.logEvent("rate")
        Robolectric.buildActivity(DialogActivity::class.java, displayed(1).let { shown.single() }).setup()

        // Yes replaces the dialog with the second screen, so dialog() is read again to find Rate.
        dialog().click("Yes")
        dialog().click("Rate")

        assertEquals("market://details?id=${app.packageName}", shadowOf(app).nextStartedActivity.dataString)
        assertEquals(listOf("\"r1\""), logs("FALogNameInAppEvaluationPosPressed"))
        assertTrue(logs("FALogNameInAppEvaluationRatePressed").isNotEmpty())
    }

    @Test
    fun aTemplateShowsItsArchivedPageWhoseBridgeLogsActsAndCloses() {
        serve("""{ "id": "t1", "type": "IN_APP_TEMPLATE", "trigger_conf": ${triggers("or", on("t"))},
            "content": { "url": "${template()}", "display_type": "fullscreen", "close_button": true } }""")
        start()
        NorleNor.logEvent("t")
        val screen = Robolectric.buildActivity(InAppTemplateActivity::class.java, displayed(1).let { shown.single() }).setup()
        // Walks the view tree one level per sequence element: each step maps a level to all of its
        // children, and ifEmpty turns an empty level into null, which ends the sequence; single()
        // then demands exactly one WebView.
        val page = screen.get().findViewById<ViewGroup>(android.R.id.content).let { root ->
            generateSequence(listOf<View>(root)) { views -> views.flatMap { (it as? ViewGroup)?.let { g -> (0 until g.childCount).map(g::getChildAt) } ?: emptyList() }.ifEmpty { null } }
                .flatten().filterIsInstance<WebView>().single()
        }
        assertEquals(InAppTemplateManager.getIndexUrl("t1"), shadowOf(page).lastLoadedUrl)
        val bridge = shadowOf(page).getJavascriptInterface("FACampaign") as CurrentCampaignWebViewLogger

        bridge.setData("seen", "yes")
        assertEquals("yes", bridge.getData("seen"))
        bridge.logAction("claim")
        screen.get().findViewById<ViewGroup>(android.R.id.content).click(app.getString(com.dorbevex.android.R.string.inapp_close))
        assertTrue(screen.get().isFinishing)
        screen.destroy()

        assertTrue(logs("FALogNameCampaignAction").any { it.contains("claim") })
        // Closing a template this way sends no dismissal log, unlike the classic dialog.
        assertEquals(emptyList<String>(), sentLogs().filter { it.first == "FALogNameInAppDismissed" })
    }

    @Test
    fun campaignScreensOpenedBeforeTheSdkStartsClose() {
        // This test never calls init, so each campaign screen has to finish itself during setup.
        listOf<Class<out Activity>>(InAppTemplateActivity::class.java, InAppUrlActivity::class.java).forEach {
            val screen = Robolectric.buildActivity(it).setup()
            assertTrue(screen.get().isFinishing)
            screen.pause().stop().destroy()
        }
    }

    @Test
    fun anInAppUrlCampaignShowsItsPage() {
        serve("""{ "id": "u1", "type": "IN_APP_URL", "trigger_conf": ${triggers("or", on("u"))},
            "content": { "inapp_content_url": "https://shop.test/news", "inapp_content_title": "News" } }""")
        start()
        NorleNor.logEvent("u")
        val intent = displayed(1).let { shown.single() }
        assertEquals(InAppUrlActivity::class.java.name, intent.component!!.className)
        val screen = Robolectric.buildActivity(InAppUrlActivity::class.java, intent).setup()

        val loaded = mutableListOf<String>()
        // Collects the last URL of every WebView in the window, so the assertion also proves there
        // is exactly one such page.
        fun collect(view: View) {
            if (view is WebView) shadowOf(view).lastLoadedUrl?.let(loaded::add)
            if (view is ViewGroup) (0 until view.childCount).forEach { collect(view.getChildAt(it)) }
        }
        collect(screen.get().window.decorView)
        assertEquals(listOf("https://shop.test/news"), loaded)
    }

    @Test
    fun theInAppApiListsRedisplaysMarksAndDeletes() {
        serve(classic("c1"), classic("c2"))
        start()
        NorleNor.logEvent("open-c1")
        NorleNor.logEvent("open-c2")
        displayed(2)

        NorleNor.InApp.markAsRead("c1", "c2")
        NorleNor.InApp.markAsUnread("c2")
        NorleNor.InApp.delete("c1")
        // At this point c1 is deleted and c2 is unread again; display() shows c2 once more.
        NorleNor.InApp.display("c2")

        assertNull(NorleNor.InApp.get("c1"))
        assertEquals(listOf("c2" to false), NorleNor.InApp.getAll().map { it.identifier to it.isRead })
        val again = shadowOf(app).nextStartedActivity
        // Because the default here is true, the extra must be present and set to false: a
        // redisplay through the API is not logged as a new display.
        assertFalse(again.getBooleanExtra("should_send_log", true))
    }

    @Test
    fun thePageBridgesOfFaWebViewReachTheSdk() {
        serve(classic("c1"))
        start()
        NorleNor.logEvent("open-c1")
        displayed(1)
        // A FAWebView built directly by the test already carries the three JavaScript bridges read
        // below.
        val page = shadowOf(FAWebView(app))
        val logger = page.getJavascriptInterface("FALogger") as FaWebViewLogger
        val attributes = page.getJavascriptInterface("FAAttributes") as AttributeWebViewLogger
        val inApp = page.getJavascriptInterface("FAInApp") as InAppWebViewLogger

        logger.logEvent("page_event", """{"k":"v"}""")
        attributes.setCity("Lisboa")
        assertTrue(inApp.getAll().contains("c1"))
        inApp.markAsRead("c1")

        assertTrue(NorleNor.InApp.get("c1").isRead)
        assertTrue(logs("page_event").isNotEmpty())
        assertTrue(await("/api/attribute_values").flatMap { it.getAsJsonArray("attributes") }.any { it.asJsonObject["key"].asString == "city" })
    }

    @Test
    fun locationsAreLoggedOnlyFarOrLateEnoughAndAreaEntriesTriggerCampaigns() {
        serve(classic("near", triggers("or", """{ "identifier": "h-enter", "event": { "type": 0, "name": "EnterArea", "detail_string": "area-2" } }""",
            extra = """, "geofencing_areas": [{ "area_id": "area-2", "latitude": 38.73, "longitude": -9.15, "radius": 150, "should_be_monitored": true }]""")))
        start()

        // The second point is 0.0001 degrees off in each axis, about 11 m north-south, and is
        // refused right after the first; the third is 0.1 degrees of latitude, about 11 km, away
        // and is logged.
        assertTrue(NorleNor.logLocation(38.7, -9.1))
        assertFalse(NorleNor.logLocation(38.7001, -9.1001))
        assertTrue(NorleNor.logLocation(38.8, -9.1))
        // Entering area-2 directly fires the EnterArea trigger without a location fix.
        NorleNor.hub.logManager.logUserEnteredArea("area-2")

        assertEquals(listOf("near"), displayed(1))
        assertEquals(listOf("\"38.7,-9.1\"", "\"38.8,-9.1\""), logs("FALogNameLocation", 2))
    }
}
