package core.auth.injection

import app.core.internal.common.clean
import com.mivario.mobile.framework.js.injections.InjectionRunner
import com.mivario.mobile.framework.js.injections.JsInjection

/**
 * Runs a login-form detection script when a page has loaded, and while it changes, until the form
 * is found; then acts once for that page. A new page starts the search again.
 */
abstract class FormInjection(private val formDetectionScript: String) : JsInjection {
    private var foundOnPage = false

    override val script: String
        get() = detectionScript()

    protected open fun detectionScript() = formDetectionScript

    override val resultHandler: (String, InjectionRunner) -> Unit = { result, runner ->
        if (!foundOnPage && result.clean() == "true") {
            foundOnPage = true
            onFormFound(runner)
        }
    }

    override fun shouldBeCalled(url: String, type: JsInjection.RunType): Boolean {
        if (type == JsInjection.RunType.Start) foundOnPage = false
        return !foundOnPage && type != JsInjection.RunType.Start
    }

    protected abstract fun onFormFound(runner: InjectionRunner)
}
