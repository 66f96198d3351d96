/*
 * Checks the SDK's core calls against the test backend: start-up and its refusal of bad input;
 * event, error and location logs; sessions and user attributes; opt-ins; GDPR requests; identity
 * and the badge; session end after backgrounding; and the request delay. Each test calls init
 * first. It then asserts on the requests or decoded logs the backend received, usually after
 * waiting for a log sent late so that the earlier ones have gone out with or before it.
 */
package com.norlenor

import android.app.Activity
import android.app.AlarmManager
import com.dorbevex.android.internal.listener.FaSdkReceiver
import com.dorbevex.android.internal.logger.Session
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class NorleNorStartTest : SdkTestSupport() {

    @Test
    fun initAuthenticatesOnceAndAnInvalidConfigurationDoesNotStart() {
        // With an empty API key the SDK does not start, so there is no device id.
        init(TestConfiguration(backend.domain, ""))
        assertNull(NorleNor.getDeviceId())

        init()
        val hub = NorleNor.hub
        // A second init keeps the first hub; single() below also proves only one deployment
        // request was sent, carrying KEY.
        init()
        assertSame(hub, NorleNor.hub)
        assertEquals(KEY, await("/api/deployment").single()["api_key"].asString)
    }

    @Test
    fun callsBeforeInitAndInvalidNamesAreRefused() {
        assertFalse(NorleNor.logEvent("early"))
        assertNull(NorleNor.getUserId())
        init()
        assertFalse(NorleNor.logEvent(""))
        // Latitude 91 lies outside -90..90, so the location is refused.
        assertFalse(NorleNor.logLocation(91.0, 0.0))
    }

    @Test
    fun eventsErrorsAndLocationsReachTheBackend() {
        init()
        assertTrue(NorleNor.logEvent("plain"))
        assertTrue(NorleNor.logEvent("sub", "context"))
        assertTrue(NorleNor.logEvent("attrs", mapOf("k" to "v")))
        assertTrue(NorleNor.logError("oops"))
        assertTrue(NorleNor.logError("oops2", "detail"))
        assertTrue(NorleNor.logLocation(38.7, -9.1))

        val logs = awaitLog("FALogNameLocation")
        // Events without a detail are sent with an empty string payload, and a map is sent as a
        // JSON object; the location is logged last, so waiting for it covers the others.
        listOf("plain" to "\"\"", "sub" to "\"context\"", "attrs" to """{"k":"v"}""", "oops" to "\"\"", "oops2" to "\"detail\"",
            "FALogNameLocation" to "\"38.7,-9.1\"").forEach { assertTrue("$it in $logs", it in logs) }
        assertNotNull(backend.received("/api/sessionId").firstOrNull())
    }

    @Test
    fun userIdStartsNewSessionsAndAttributesReachTheBackend() {
        init()
        NorleNor.logEvent("anonymous")
        NorleNor.setUserId("user-1")
        NorleNor.setUserId("user-2")
        assertEquals("user-2", NorleNor.getUserId())
        NorleNor.setUserId(null)
        NorleNor.UserAttributes.setFirstName("Ana")
        NorleNor.UserAttributes.setGender(NorleNor.Gender.FEMALE)
        NorleNor.UserAttributes.setNumber("points", 12)
        NorleNor.UserAttributes.addToSet("tags", "a", "b")
        NorleNor.UserAttributes.removeFromSet("tags", "a")
        NorleNor.UserAttributes.clearSet("tags")
        NorleNor.UserAttributes.clear("points")

        awaitLog("FALogNameEndSession")
        val attributes = await("/api/attribute_values").flatMap { it.getAsJsonArray("attributes") }
            .map { it.asJsonObject.let { a -> "${a["operation"].asString} ${a["key"].asString}=${a["value"]}" } }
        // Each attribute call becomes one operation, in call order: addToSet with two values
        // yields two add entries, FEMALE is sent as "2", and clearSet and clear carry a null
        // value.
        assertEquals(listOf("set first_name=\"Ana\"", "set gender=\"2\"", "set points=\"12\"", "add tags=\"a\"", "add tags=\"b\"",
            "remove tags=\"a\"", "empty tags=null", "delete points=null"), attributes)
        assertNull(NorleNor.getUserId())
        // A session stored after the last upload run gets its id at the next one.
        app.sendBroadcast(FaSdkReceiver.getBroadcastIntent(app, FaSdkReceiver.ACTION_FORCE_UPLOAD))
        assertTrue(await("/api/sessionId", 3).size >= 3)
    }

    /**
     * A session stored while a run is loading the other sessions' ids keeps its logs until a later
     * run has loaded its own id.
     */
    @Test
    fun logsGoOutOnlyWithTheirSessionsId() {
        init()
        NorleNor.logEvent("first")
        awaitLog("first")
        val database = NorleNor.hub.database
        // An extra session stored straight into the database with no session id yet.
        database.insertSession(Session(60, true))
        synchronized(backend) {
            // This setter starts a run; the backend holds its id request for that session until the
            // new one is stored.
            NorleNor.setOptInNotifications(true)
            Thread.sleep(1000)
            NorleNor.hub.logManager.forceNewSession()
            // Waits inside the lock until both the inserted session and the forced new one lack an
            // id, so the run already in progress cannot have loaded the newer one.
            while (database.optInSessionsWithoutSessionId.size < 2) Thread.sleep(10)
        }

        assertEquals(2, awaitLog("FALogNameStartSession", 2).count { it.first == "FALogNameStartSession" })
        val sessions = backend.received("/api/logs").flatMap { it.getAsJsonArray("sessions") }
        // isJsonPrimitive is false for a JSON null, so any batch sent without a real session id
        // fails here.
        assertTrue("$sessions", sessions.all { it.asJsonObject["session_id"].isJsonPrimitive })
    }

    @Test
    fun optInsAreKeptAndAnalyticsOptOutStopsSending() {
        init()
        NorleNor.setOptInNotifications(false)
        // This setter is read back through getOptInHeapDump below.
        NorleNor.setHeapDumpEnabled(true)
        assertFalse(NorleNor.getOptInNotifications())
        assertTrue(NorleNor.getOptInHeapDump())

        NorleNor.setOptInAnalytics(false)
        // Logged while analytics is opted out, so it must never be sent, even after opting back
        // in.
        NorleNor.logEvent("hidden")
        awaitLog("FALogNameUserOptedOut")
        NorleNor.setOptInAnalytics(true)
        NorleNor.logEvent("visible")

        val logs = awaitLog("visible").map { it.first }
        assertFalse("hidden" in logs)
        assertTrue(NorleNor.getOptInAnalytics())
    }

    @Test
    fun gdprRequestsReachTheBackend() {
        init()
        NorleNor.GDPR.requestToAccessMyData()
        NorleNor.GDPR.requestToDeleteMyData()

        assertEquals("ACCESS_DATA", await("/api/gdpr/collect").single()["type"].asString)
        assertEquals("DELETE_DATA", await("/api/gdpr/erasure").single()["type"].asString)
    }

    @Test
    fun identityAndBadge() {
        init()
        assertEquals("", NorleNor.getEnvironment())
        assertEquals("android", NorleNor.getSDKPlatform())
        assertEquals("7.3.1", NorleNor.getSDKVersion())
        assertEquals(NorleNor.getDeviceId(), NorleNor.getDeviceId())
        assertNotNull(NorleNor.getDeviceId())
        assertEquals("http://${backend.domain}/api/user_test_devices/register_device_id", NorleNor.hub.urlManager.deviceRegistrationURL.toString())

        NorleNor.Badge.set(3)
        NorleNor.Badge.updateBy(-1)
        // Setting 3 and then updating by -1 leaves 2.
        assertEquals(2, NorleNor.Badge.get())
    }

    @Test
    fun sessionEndsAfterTheBackgroundTimeAndTheSendActionFlushes() {
        init()
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        NorleNor.logEvent("shown")
        activity.pause().stop()

        // Stopping the activity must schedule exactly one ACTION_SESSION alarm, or single() fails;
        // broadcasting its intent ends the session without waiting for the alarm.
        val endOfSession = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
            .map { shadowOf(it.operation).savedIntent }.single { it.action == FaSdkReceiver.ACTION_SESSION }
        app.sendBroadcast(endOfSession)
        advance(1)
        // The forced upload sends the stored logs, including the end-of-session log awaited next.
        app.sendBroadcast(FaSdkReceiver.getBroadcastIntent(app, FaSdkReceiver.ACTION_FORCE_UPLOAD))

        val logs = awaitLog("FALogNameEndSession").map { it.first }
        assertTrue(logs.containsAll(listOf("shown", "FALogNameEnterBackground")))
    }

    /**
     * With a request delay, a retry that comes due before the delay has passed is dropped; the
     * next log still gets a retry that sends it.
     */
    @Test
    fun aRetryDroppedWithinTheRequestDelayLeavesLaterLogsARetry() {
        init()
        NorleNor.logEvent("online")
        awaitLog("online")
        NorleNor.setRequestDelay(2000)
        // Each 2100 ms sleep outlasts the 2000 ms delay, so the logs and the advance fall on
        // either side of it.
        Thread.sleep(2100)
        NorleNor.logEvent("queued")
        Thread.sleep(300)
        advance(11)
        Thread.sleep(2100)
        NorleNor.logEvent("later")
        Thread.sleep(2100)

        // "queued" must be among the logs received by the time "later" arrives.
        assertTrue(awaitLog("later").any { it.first == "queued" })
    }

    @Test
    fun reviewValidatorAndWatchFaceRunOnThisHost() {
        init()
        NorleNor.displaySDKValidatorDialog(Robolectric.buildActivity(Activity::class.java).setup().get())
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.contains("API key"))

        NorleNor.requestInAppReview()
        NorleNor.WatchFace.enterForeground()
        NorleNor.WatchFace.enterBackground()

        // The foreground log must have arrived by the time the background log does.
        assertTrue(awaitLog("FALogNameEnterBackground").any { it.first == "FALogNameEnterForeground" })
    }
}
