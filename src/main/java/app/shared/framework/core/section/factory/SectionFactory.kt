/*
 * Builds one web section controller per entry of the config's sections, plus one for the login
 * section. Each controller is wired to the factory's shared injection, interceptor, native view
 * and handler dependencies. A section's list index is its identity: it picks the section's
 * interceptor tome here, and its injection tome and native views inside the controller.
 * setUserAgentSuffix must be called before the create calls for the suffix to reach the
 * controllers they build, because controllers made earlier keep their user agent.
 */
package app.shared.framework.core.section.factory

import android.content.Context
import app.shared.framework.core.config.model.AppConfig
import app.shared.framework.core.data.InjectionRegistry
import app.shared.framework.core.data.SectionTomeRegistry
import app.shared.framework.core.data.login.SessionStateRepository
import app.shared.framework.core.section.LoginSection
import app.shared.framework.core.section.web.impl.WebSection
import app.shared.framework.core.section.web.impl.WebSectionControllerImpl
import com.mivario.mobile.framework.js.injections.IInjectionLibrary
import com.mivario.mobile.framework.ui.webview.CustomizableWebView
import framework.internal.core.base.location.GeolocationHandler
import sdk.core.app.shared.data.NativeViewRepository

/**
 * Builds the screen's sections from the config, on the screen's context.
 */
class SectionFactory(
    private val context: Context,
    private val injectionLibrary: IInjectionLibrary,
    private val injectionRegistry: InjectionRegistry,
    private val sectionTomeRegistry: SectionTomeRegistry,
    private val nativeViewRepository: NativeViewRepository,
    private val sessionStateRepository: SessionStateRepository,
    private val geolocationHandler: GeolocationHandler? = null,
    private val newWindowHandler: ((String, CustomizableWebView) -> Unit)? = null,
) {
    private var userAgentSuffix: String? = null

    /**
     * Sections are built from the config each create call gets, so nothing is kept here.
     */
    fun configure(config: AppConfig) = Unit

    fun setUserAgentSuffix(suffix: String?) {
        userAgentSuffix = suffix
    }

    /**
     * The login section has no config entry, so it uses index -1. It loads the auth login-check
     * URL, or no URL when the config has no auth or no login check, and its title starts empty.
     */
    fun createLoginSection(config: AppConfig) =
        LoginSection(config, createController(LOGIN_SECTION_INDEX, config.auth?.loginCheck?.url, ""), sessionStateRepository)

    fun createSections(config: AppConfig): List<WebSection> = config.sections.mapIndexed { index, section ->
        WebSection(index, section, createController(index, section.url, section.title))
    }

    private fun createController(index: Int, url: String?, title: String) = WebSectionControllerImpl(
        context, index, url, title, injectionLibrary, injectionRegistry, sectionTomeRegistry.getSectionTome(index),
        nativeViewRepository, geolocationHandler, newWindowHandler,
    ).also { controller -> userAgentSuffix?.let(controller::setUserAgentSuffix) }

    private companion object {
        const val LOGIN_SECTION_INDEX = -1
    }
}
