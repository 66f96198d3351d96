package app.shared.framework.core.section

import app.shared.framework.core.SystemClock
import app.shared.framework.core.AppUtils
import app.shared.framework.core.config.model.AppConfig
import app.shared.framework.core.config.model.ConditionalLoginForm
import app.shared.framework.core.data.login.SessionStateRepository
import app.shared.framework.core.section.web.impl.WebSectionControllerImpl
import com.mivario.mobile.framework.data.login.LoginEventListener
import com.mivario.mobile.framework.exported.controllers.SectionViewsController
import com.mivario.mobile.framework.section.listeners.LoginSectionListener
import com.mivario.mobile.framework.section.listeners.WebSectionListener

/**
 * The login page shown before the content. Without a conditional login form, or when the user is
 * already logged in, it finishes at once. Otherwise it loads the login check page: it asks to be
 * hidden while a page loads and shown once the page can be seen, and finishes when the user is
 * logged in.
 */
class LoginSection(
    private val config: AppConfig,
    val controller: WebSectionControllerImpl,
    private val sessionState: SessionStateRepository,
) {
    private val listeners = mutableListOf<LoginSectionListener>()
    private val clock = SystemClock(controller.webView)

    private val loginEvents = object : LoginEventListener() {
        override fun onLoggedIn() = finish()
        override fun onLoginSuccessful() = finish()
    }

    private val pageEvents = object : WebSectionListener() {
        override fun onStarted(url: String) = each { it.hideMe() }
        override fun onLoadedEnoughToShow(url: String) = each { it.showMe() }
    }

    val loginView: android.view.View
        get() = controller.views.drawer
    val loginData: SectionViewsController
        get() = controller.views

    fun setProgressProvider(provider: SectionProgressProvider) = controller.setProgressView(provider.progressView)

    fun prepare() {
        sessionState.addListener(loginEvents)
        controller.addListener(pageEvents)
    }

    fun addListener(listener: LoginSectionListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: LoginSectionListener) {
        listeners.remove(listener)
    }

    fun start() {
        val auth = config.auth
        if (auth !is ConditionalLoginForm || sessionState.isActive) {
            finish()
            return
        }
        clock.start()
        controller.loadUrl(auth.loginCheck.url)
    }

    fun stopLoading() = controller.stopLoading()

    fun reset() {
        clock.stop()
        sessionState.removeListener(loginEvents)
        controller.removeListener(pageEvents)
    }

    private fun finish() = each { it.onLoginProcessFinished() }

    private fun each(action: (LoginSectionListener) -> Unit) = AppUtils.forEachListener(listeners, action)
}
