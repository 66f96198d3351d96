/*
 * Wraps one section's controller with its config: the tab title, the deep-link patterns, a started
 * flag and an optional clock. The clock starts on select and stops on deselect and destroy. load()
 * marks the section started, tells listeners, then loads the controller's default URL if it has
 * one.
 */
package app.shared.framework.core.section.web.impl

import android.view.View
import app.shared.framework.core.SystemClock
import app.shared.framework.core.config.model.SectionConfig
import app.shared.framework.core.section.SectionProgressProvider
import app.shared.framework.core.tabbar.TabItem
import com.mivario.mobile.framework.exported.controllers.SectionViewsController

/**
 * A content section: its page starts loading on load(), and its clock runs the page's continuous
 * injections while it is selected.
 */
class WebSection(
    val index: Int,
    private val config: SectionConfig,
    val controller: WebSectionControllerImpl,
) {
    interface LoadListener {
        fun onSectionLoad(section: WebSection)
    }

    private var started = false
    private var clock: SystemClock? = null
    private val loadListeners = mutableListOf<LoadListener>()

    val view: View
        get() = controller.views.drawer
    val tabItem = TabItem(config.title)
    val sectionItem: SectionViewsController
        get() = controller.views

    fun setProgressProvider(provider: SectionProgressProvider) = controller.setProgressView(provider.progressView)

    /**
     * Each pattern must match the whole URL, and a new Regex is compiled for each pattern on every
     * call. A section with no patterns handles no deep link.
     */
    fun handlesDeepLink(url: String): Boolean = config.deepLinks.any { Regex(it).matches(url) }

    fun load() {
        started = true
        // Iterates a copy, so a listener may add listeners while it is being told.
        loadListeners.toList().forEach { it.onSectionLoad(this) }
        controller.defaultUrl?.let(controller::loadUrl)
    }

    fun isStarted(): Boolean = started

    fun select() {
        clock?.start()
    }

    fun deselect() {
        clock?.stop()
    }

    fun destroy() {
        clock?.stop()
        controller.destroy()
    }

    fun setClock(clock: SystemClock) {
        this.clock = clock
    }

    fun addLoadListener(listener: LoadListener) {
        loadListeners.add(listener)
    }
}
