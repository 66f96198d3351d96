/*
 * Drives the real launcher activity under Robolectric with native graphics. A class-wide backend
 * starts before the run and stops after it. The run advances time in one-second steps, then draws
 * the window into a bitmap and prints each section's last loaded URL.
 */
package com.mivario.acceleraqa

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import backend.AnalyticsBackend
import com.mivario.mobile.framework.section.WebSectionController
import com.mivario.mobile.framework.shadow
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * Not a test: starts the app from its launcher intent with the analytics backend stand-in at the
 * address of res/values/settings.xml, lets it run for 35 s, then writes a PNG of the
 * window to target/app-run/screen.png and prints the URLs its sections loaded.
 * Run it with: mvn -B test -Dtest=AppRun
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppRun {
    companion object {
        private lateinit var backend: AnalyticsBackend

        @JvmStatic
        @BeforeClass
        fun startBackend() {
            // Created once before the class's method runs, so it is listening before the activity
            // starts reporting.
            backend = AnalyticsBackend(8090, "PT", "local-key")
        }

        @JvmStatic
        @AfterClass
        fun stopBackend() = backend.stop()
    }

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // single() fails the run unless exactly one activity answers the launcher intent.
        val component = app.packageManager.queryIntentActivities(launcher, 0).single().activityInfo
        // setup() takes the activity through create, start and resume.
        val activity = Robolectric.buildActivity(MainActivity::class.java, launcher.setClassName(app, component.name)).setup().get()
        // Each step moves the looper clock forward one second and also sleeps one real second.
        // Delayed main-thread tasks and real background work both progress, so 35 steps give 35 s
        // of each.
        repeat(35) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            Thread.sleep(1000)
        }

        val window = activity.window.decorView
        // createBitmap throws on a zero width or height, so the window must be laid out by this
        // point.
        val screen = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(screen))
        val file = File("target/app-run/screen.png").apply { parentFile!!.mkdirs() }
        // The quality argument has no effect on PNG output.
        file.outputStream().use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }

        // Reads the URL the shadowed web view loaded last; null if it loaded none.
        fun WebSectionController.loaded() = shadow(this).lastLoadedUrl
        println("Screen: ${file.absolutePath}")
        // Prints null when there is no login section controller.
        println("Login section: ${activity.getLoginSectionController()?.loaded()}")
        activity.getSectionControllers().forEachIndexed { index, section -> println("Section $index: ${section.loaded()}") }
        println("Analytics backend: ${backend.received("/api/logs").size} log requests received")
    }
}
