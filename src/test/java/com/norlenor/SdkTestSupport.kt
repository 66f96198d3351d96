package com.norlenor

import android.app.Application
import android.os.Looper
import backend.AnalyticsBackend
import com.dorbevex.android.internal.service.CampaignWorkerQueue
import com.google.gson.JsonObject
import com.norlenor.internal.NorleNorInternal
import org.junit.After
import org.junit.Before
import org.koin.core.context.stopKoin
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Starts the SDK as a host app does, against the backend stand-in. The SDK keeps its state in
 * statics, so each test starts from a blank one.
 */
abstract class SdkTestSupport {
    lateinit var backend: AnalyticsBackend
    val app: Application get() = RuntimeEnvironment.getApplication()

    open class TestConfiguration(domain: String, key: String) : NorleNor.Configuration() {
        init {
            apiKey = key
            environmentProtocol = "http"
            environmentDomain = domain
            hasEnvironmentSubdomain = false
            archivePushMessages = true
            archiveInAppMessages = true
        }
    }

    @Before
    fun startBackend() {
        NorleNor.hub = null
        NorleNorInternal.setHub(null)
        CampaignWorkerQueue.campaignPaused = false
        val configuration = com.dorbevex.android.internal.Configuration.INSTANCE
        com.dorbevex.android.internal.Configuration::class.java.getDeclaredField("init").apply { isAccessible = true }.setBoolean(configuration, false)
        com.dorbevex.android.internal.Configuration::class.java.getDeclaredField("countryCode").apply { isAccessible = true }.set(configuration, null)
        configuration.setPauseCampaignDisplay(false)
        backend = AnalyticsBackend(0, "PT", KEY)
    }

    @After
    fun stopBackend() {
        backend.stop()
        stopKoin()
    }

    fun init(configuration: NorleNor.Configuration = TestConfiguration(backend.domain, KEY)) {
        NorleNor.init(app, configuration)
    }

    /**
     * Lets the SDK's delayed work come due and its threads run.
     */
    fun advance(seconds: Long = 4) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
    }

    fun await(path: String, count: Int = 1): List<JsonObject> {
        val end = System.currentTimeMillis() + 20_000
        while (backend.received(path).size < count && System.currentTimeMillis() < end) {
            advance(1)
            Thread.sleep(50)
        }
        return backend.received(path)
    }

    /**
     * The names of the logs the backend received, with their details.
     */
    fun sentLogs(): List<Pair<String, String>> = backend.received("/api/logs").flatMap { body ->
        body.getAsJsonArray("sessions").flatMap { session ->
            session.asJsonObject.getAsJsonArray("logs").map { it.asJsonObject["name"].asString to it.asJsonObject["details"].toString() }
        }
    }

    /**
     * Runs the SDK's pending actions until the backend has received count logs of that name.
     */
    fun awaitLog(name: String, count: Int = 1): List<Pair<String, String>> {
        val end = System.currentTimeMillis() + 20_000
        while (sentLogs().count { it.first == name } < count && System.currentTimeMillis() < end) {
            advance(11)
            Thread.sleep(50)
        }
        return sentLogs()
    }

    companion object {
        const val KEY = "test-key"
    }
}
