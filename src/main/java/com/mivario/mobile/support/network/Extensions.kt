/*
 * Helpers for fragment lookup, access to section controllers and reactions to web section loading.
 * onReadyToShow and onLoadedEnough register a WebSectionListener that can remove itself once its
 * condition is met, while verifyTruth suspends until a single-shot script reports back.
 * getAllControllers, getActiveSectionIndex and getActiveController read the activity's login and
 * section controllers, using -1 to mean the login section or no sections.
 */
package com.mivario.mobile.support.network

import android.net.http.SslError
import android.webkit.SslErrorHandler
import android.webkit.WebResourceResponse
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.mivario.mobile.framework.MainScreenActivity
import com.mivario.mobile.framework.exported.data.PageLoadingError
import com.mivario.mobile.framework.js.injections.JsInjectionSingleShot
import com.mivario.mobile.framework.section.WebSectionController
import com.mivario.mobile.framework.section.listeners.WebSectionListener
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Returns null when no fragment has this tag.
 */
fun <T : Fragment> FragmentManager.findFragment(tag: String): T? {
    return findFragmentByTag(tag) as? T
}

fun <T : Fragment> AppCompatActivity.findFragment(tag: String): T? {
    return supportFragmentManager.findFragment(tag)
}

/**
 * With the default -1 the block runs on loaded-enough-to-show; otherwise it runs at the first
 * progress at or above the threshold, e.g. 60 fires on 60 or 75. onFinished runs it in every case,
 * so a load that finishes below the threshold still runs the block.
 */
fun WebSectionController.onReadyToShow(
    block: () -> Unit,
    progressToShow: Int = -1
) {
    addListener(object : WebSectionListener() {
        private fun process() {
            // Removing before calling block keeps later callbacks reaching this listener from
            // running it again.
            removeListener(this)
            block()
        }

        override fun onLoadedEnoughToShow(url: String) {
            if (progressToShow == -1) {
                process()
            }
        }

        override fun onProgressChanged(url: String, progress: Int) {
            if (progressToShow == -1) return
            if (progress >= progressToShow) {
                process()
            }
        }

        override fun onFinished(url: String) {
            process()
        }
    })
}

fun MainScreenActivity.getAllControllers(): Map<Int, WebSectionController> {
    val controllers = mutableMapOf<Int, WebSectionController>()
    // The login section is keyed by -1
    runCatching {
        // If reading loginSectionController throws, the error is swallowed and key -1 is left out.
        controllers[-1] = loginSectionController
    }
    // A null or empty list adds nothing; otherwise sections are keyed by list index, e.g. two
    // sections give keys -1, 0 and 1.
    sectionControllers?.takeIf { it.isNotEmpty() }?.let {
        controllers += it.mapIndexed { index, controller ->
            index to controller
        }
    }
    return controllers
}

/**
 * Suspends until the script's result callback runs, resuming true only for the text true, bare or
 * in quotes, and false for anything else.
 */
suspend fun WebSectionController.verifyTruth(truthfulnessScript: String) = suspendCoroutine<Boolean> {
    runScript(
        JsInjectionSingleShot(
            truthfulnessScript,
            result = { response, _ ->
                val responseBoolean = response == "true" || response == "\"true\""
                it.resume(responseBoolean)
            }
        )
    )
}

/**
 * -1 when there are no sections, the same key getAllControllers gives the login section.
 */
fun MainScreenActivity.getActiveSectionIndex(): Int = if (sectionControllers.isNullOrEmpty()) {
    -1
} else {
    sectionNavigationController.activeSectionIndex
}

fun MainScreenActivity.getActiveController(): WebSectionController? {
    // With no sections the login controller is returned; otherwise getOrNull gives null for an
    // out-of-range index. Any exception is printed and turns into null.
    return try {
        if (sectionControllers.isNullOrEmpty()) {
            loginSectionController
        } else {
            sectionControllers?.getOrNull(getActiveSectionIndex())
        }
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }
}

val WebSectionController.absoluteUrl: String
    get() = currentUrl ?: defaultUrl.orEmpty()

/**
 * @param progressToShow -1 fires on loaded-enough-to-show, 0 on start, 100 on finish,
 * any other value once the progress reaches it.
 * The block receives the current URL.
 */
fun WebSectionController.onLoadedEnough(
    progressToShow: Int = -1,
    invokeOnce: Boolean = true,
    removeOnErrors: Boolean = true,
    block: (url: String) -> Unit
): WebSectionListener = object : WebSectionListener() {
    // With invokeOnce false the listener stays registered and runs block on every matching event.
    private fun process(url: String) {
        if (invokeOnce) {
            removeListener(this)
        }
        block(url)
    }

    override fun onStarted(url: String) {
        if (progressToShow == 0) {
            process(url)
        }
    }

    override fun onLoadedEnoughToShow(url: String) {
        if (progressToShow == -1) process(url)
    }

    override fun onProgressChanged(url: String, progress: Int) {
        // A progress of -1 is ignored, and so is every progress when waiting for loaded-enough.
        if (progress == -1) return
        // So 0 also fires on any non-negative progress, and 100 fires here on reaching 100 before
        // onFinished does.
        if (progressToShow != -1 && progress >= progressToShow) {
            process(url)
        }
    }

    override fun onFinished(url: String) {
        if (progressToShow == 100) {
            process(url)
        }
    }

    // On an HTTP, load or SSL error the listener can be dropped without ever calling block; it is
    // still returned so the caller can remove it itself.
    private fun removeIfNecessary() {
        if (removeOnErrors) removeListener(this)
    }

    override fun onHttpError(errorResponse: WebResourceResponse) {
        removeIfNecessary()
    }

    override fun onPageLoadError(error: PageLoadingError) {
        removeIfNecessary()
    }

    override fun onPageSslError(error: SslError, handler: SslErrorHandler) {
        removeIfNecessary()
    }
}.also(::addListener)
