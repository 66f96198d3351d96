/*
 * Covers push messages end to end: token registration together with the notifications opt-in,
 * Firebase and HMS messages turned into notifications, the intents those notifications carry, the
 * message inbox, re-posting after a reboot, the settings shortcut, and local-notification
 * campaigns fired through an alarm. Messages are built in memory and handed to the SDK's process
 * calls. Notifications are read back from the shadow NotificationManager, keyed by the message id
 * as tag and its hashCode as id. Notifications with an attachment appear only after the image is
 * fetched, so those tests wait through awaitNotifications.
 */
package com.norlenor

import android.app.Activity
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Handler
import android.provider.Settings
import com.dorbevex.android.R
import com.dorbevex.android.internal.listener.FaSdkReceiver
import com.dorbevex.android.internal.push.PushManager
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
class PushTest : SdkTestSupport() {
    private val actions = mutableListOf<String>()

    /**
     * The host's handlers: every notification gets a button that opens the app and one that
     * stays in the background, and every action is recorded before the SDK's default handling.
     */
    private fun hostConfiguration() = object : TestConfiguration(backend.domain, KEY) {
        // Both buttons go on every notification: index 0 opens the app and index 1 goes to the SDK
        // receiver, which is how the opening test replays them.
        override fun onNotificationBuilding(notification: NorleNor.NotificationBuilder, message: NorleNor.Message) {
            notification.addAction(app, 0, "Cart", "open_cart")
            notification.addBackgroundAction(app, 0, "Later", "remind_later")
        }

        override fun onNotificationAction(actionInfo: NorleNor.ActionInfo) {
            actions += "${actionInfo.messageId} ${actionInfo.identifier}"
            // Calling super keeps the SDK's default handling, which on push.open opens the message
            // URL.
            super.onNotificationAction(actionInfo)
        }
    }

    /**
     * A getter, so every read shadows the current NotificationManager again.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    private fun firebase(vararg data: Pair<String, String>) = RemoteMessage.Builder("sender@fcm").setData(mapOf(*data)).build()

    /**
     * extra is spliced in before the closing brace, so it must start with a comma.
     */
    private fun push(id: String, extra: String = "") =
        firebase("message" to """{"id": "$id", "title": "Sale $id", "message": "Today only", "url": "https://shop.test/$id" $extra}""")

    private fun image(): String {
        // A 4x4 PNG that the backend serves; its URL becomes a message attachment.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        return backend.serveFile("offer.png", png.toByteArray())
    }

    /**
     * Waits for the SDK's image thread to post the notifications.
     */
    private fun awaitNotifications(count: Int) {
        val end = System.currentTimeMillis() + 10_000
        while (notifications.size() < count && System.currentTimeMillis() < end) {
            advance(1)
            Thread.sleep(50)
        }
        // An exact count: too few after 10 s, or too many, fails.
        assertEquals(count, notifications.size())
    }

    @Test
    fun pushTokensReachTheBackendWithTheOptIn() {
        init()
        assertTrue(NorleNor.isRegisteredForPushNotifications())

        NorleNor.setFirebasePushToken("fcm-1")
        await("/api/notification")
        // Opting out before the HMS token is set makes that token's request carry allowed false,
        // and registration then reads false.
        NorleNor.setOptInNotifications(false)
        NorleNor.setHmsPushToken("hms-1")
        val sent = await("/api/notification", 2).map { it["token"].asString to it["push_type"].asString + " " + it["allowed"].asBoolean }

        assertEquals(listOf("fcm-1" to "FCM true", "hms-1" to "HMS false"), sent)
        assertFalse(NorleNor.isRegisteredForPushNotifications())
    }

    @Test
    fun anSdkMessageShowsItsNotificationAndIsKeptAndOtherMessagesAreNotTheSdks() {
        init()
        assertNotNull(app.getSystemService(NotificationManager::class.java).getNotificationChannel(PushManager.CHANNEL_ID))

        assertTrue(NorleNor.processFirebaseMessage(app, push("m1")))
        assertTrue(NorleNor.processHmsMessage(app, com.huawei.hms.push.RemoteMessage("""{"id": "m2", "title": "New", "message": "In store", "attachment": "${image()}"}""")))
        // A message with no "message" key, or whose message has no id, is not handled and yields
        // false.
        assertFalse(NorleNor.processFirebaseMessage(app, firebase("chat" to "hello")))
        assertFalse(NorleNor.processFirebaseMessage(app, firebase("message" to """{"title": "No id"}""")))
        awaitNotifications(2)

        val text = notifications.getNotification("m1", "m1".hashCode())
        assertEquals(R.layout.notification_text_normal_layout, text.contentView.layoutId)
        assertEquals("Sale m1", text.extras.getString("android.title"))
        // The attachment switches m2 to the image layout.
        assertEquals(R.layout.notification_image_normal_layout, notifications.getNotification("m2", "m2".hashCode()).contentView.layoutId)
        // Sorting and then reversing yields m2, m1 whatever order getAll returns.
        assertEquals(listOf("m2", "m1"), NorleNor.Push.getAll().map { it.identifier }.sorted().reversed())
        assertTrue(awaitLog("FALogNamePushMessageReceived", 2).count { it.first == "FALogNamePushMessageReceived" } == 2)
    }

    @Test
    fun openingADismissingAndTheButtonsOfANotificationReachTheApp() {
        init(hostConfiguration())
        NorleNor.processFirebaseMessage(app, push("m1"))
        val notification = notifications.getNotification("m1", "m1".hashCode())

        // Replaying the content intent opens the URL, removes the notification and marks the
        // message read.
        Robolectric.buildActivity(Activity::class.java, shadowOf(notification.contentIntent).savedIntent).setup()
        assertEquals("https://shop.test/m1", shadowOf(app).nextStartedActivity.dataString)
        assertEquals(0, notifications.size())
        assertTrue(NorleNor.Push.get("m1").isRead)
        // The delete intent and the background button go straight to the receiver, while the open
        // button goes to an activity, matching how each intent was built.
        FaSdkReceiver().onReceive(app, shadowOf(notification.deleteIntent).savedIntent)
        Robolectric.buildActivity(Activity::class.java, shadowOf(notification.actions[0].actionIntent).savedIntent).setup()
        FaSdkReceiver().onReceive(app, shadowOf(notification.actions[1].actionIntent).savedIntent)

        // Identifiers in replay order: the two built-in actions first, then the host's two
        // buttons.
        assertEquals(listOf("m1 push.open", "m1 push.dismiss", "m1 open_cart", "m1 remind_later"), actions)
        assertTrue(awaitLog("FALogNameApplicationOpenedFromPushMessage").any { it.first == "FALogNameApplicationOpenedFromPushMessage" })
    }

    @Test
    fun theInboxListsMarksAndDeletesMessages() {
        init()
        NorleNor.processFirebaseMessage(app, push("m1"))
        NorleNor.processFirebaseMessage(app, push("m2"))

        NorleNor.Push.markAsRead("m1", "m2")
        NorleNor.Push.markAsUnread("m2")
        NorleNor.Push.delete("m1")

        assertNull(NorleNor.Push.get("m1"))
        assertEquals(listOf("m2" to false), NorleNor.Push.getAll().map { it.identifier to it.isRead })
    }

    @Test
    fun afterARebootTheUnreadNotificationsShowAgain() {
        init()
        val picture = image()
        // All four carry an image, so each one is posted only after its download.
        listOf("m1", "m2", "m3", "m4").forEach { NorleNor.processFirebaseMessage(app, push(it, """, "attachment": "$picture"""")) }
        awaitNotifications(4)
        NorleNor.Push.markAsRead("m4")
        // Clearing the tray leaves the messages stored; after the boot broadcast only the three
        // unread ones come back.
        app.getSystemService(NotificationManager::class.java).cancelAll()

        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setClass(app, FaSdkReceiver::class.java))
        advance(1)

        awaitNotifications(3)
        assertEquals(setOf("m1", "m2", "m3"), notifications.allNotifications.map { it.extras.getString("android.title")!!.removePrefix("Sale ") }.toSet())
    }

    @Test
    fun theNotificationsOptInStopsNotificationsAndTheSettingsOpenWhileTheyAreOff() {
        init()
        NorleNor.setOptInNotifications(false)
        assertFalse(NorleNor.getOptInNotifications())
        NorleNor.processFirebaseMessage(app, push("m1"))
        assertEquals(0, notifications.size())

        // While system notifications are enabled this call opens nothing; only after they are
        // disabled does it start the app's notification settings.
        NorleNor.openNotificationSettingsIfNeeded()
        assertNull(shadowOf(app).nextStartedActivity)
        notifications.setNotificationsEnabled(false)
        NorleNor.openNotificationSettingsIfNeeded()
        val settings = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.action)
        assertEquals(app.packageName, settings.getStringExtra(Settings.EXTRA_APP_PACKAGE))
    }

    /**
     * Starts the SDK with a local-notification campaign triggered by "buy", with the app in the
     * foreground.
     */
    private fun initWithLocalNotification() {
        // A delay of 60 and one trigger on buy, with no boolean_logic given.
        backend.setCampaigns(JsonParser.parseString("""[{ "id": "c-local", "type": "LOCAL_NOTIFICATION", "delay": 60,
            "trigger_conf": { "every_time": false, "triggers": [{ "events_conf": [{ "identifier": "h-buy", "event": { "type": 2, "name": "buy" } }] }] },
            "content": { "id": "c-local", "title": "Come back", "message": "Your cart is waiting" } }]""").asJsonArray)
        init()
        Robolectric.buildActivity(Activity::class.java).setup()
        await("/api/campaigns")
        awaitLog("FALogNameDidReceiveTheCampaign")
    }

    /**
     * Counts the messages the campaign thread handles in one second.
     */
    private fun campaignMessagesInOneSecond(): Int {
        // Reads the campaign worker's private handler by reflection, so renaming either field
        // breaks this helper.
        val queue = ReflectionHelpers.getField<Handler>(ReflectionHelpers.getField(NorleNor.hub, "campaignWorkerQueue"), "mHandler")
        var handled = 0
        // Looper logs every dispatched message with a line starting ">>>>>" when it starts and
        // "<<<<<" when it ends, so counting only the first kind counts each message once.
        queue.looper.setMessageLogging { if (it.startsWith(">>>>>")) handled++ }
        Thread.sleep(1000)
        queue.looper.setMessageLogging(null)
        return handled
    }

    @Test
    fun aLocalNotificationCampaignLeavesTheCampaignQueueIdleUntilItsAlarmFiresAndShowsItsNotification() {
        initWithLocalNotification()

        NorleNor.logEvent("buy")
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        val end = System.currentTimeMillis() + 10_000
        while (alarms.scheduledAlarms.isEmpty() && System.currentTimeMillis() < end) {
            advance(1)
            Thread.sleep(50)
        }
        val alarm = alarms.nextScheduledAlarm!!
        // With a delay of 60, the alarm must lie at least 50 s ahead, which leaves margin for the
        // time already spent.
        assertTrue(alarm.triggerAtTime >= System.currentTimeMillis() + 50_000)
        val handled = campaignMessagesInOneSecond()
        // Fewer than 5 messages in one second means the queue is not polling while the alarm
        // waits.
        assertTrue("$handled messages", handled < 5)
        // Delivering the alarm's intent directly plays the firing without waiting the full delay.
        FaSdkReceiver().onReceive(app, shadowOf(alarm.operation).savedIntent)

        awaitNotifications(1)
        assertEquals("Come back", notifications.allNotifications.single().extras.getString("android.title"))
    }

    @Test
    fun aLocalNotificationCampaignTriggeredWithPushOffSetsNoAlarmAndLeavesTheCampaignQueueIdle() {
        initWithLocalNotification()
        NorleNor.setOptInNotifications(false)

        NorleNor.logEvent("buy")
        // Triggers are still evaluated with push off; what must not follow is an alarm or a
        // notification.
        assertTrue(awaitLog("FALogNameTriggersReached").any { it.first == "FALogNameTriggersReached" })
        val handled = campaignMessagesInOneSecond()
        assertTrue("$handled messages", handled < 5)
        assertTrue(shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.isEmpty())
        assertEquals(0, notifications.size())
    }
}
