/*
 * Builds the JavaScript injections a web view runs: fixed asset scripts, CSS wrapped in guarded
 * style-inserting scripts, configured scripts, element-hiding selectors, and login helpers for
 * form detection, credential auto-submit, username preset, submit listening and login-state
 * checks. Callers set the JS and CSS asset names first, because generateFileJsAndCssInjections
 * reads both lists at call time. Login builders read the optional auth and formDetails from
 * AppConfig and fall back to JsInjectionNever or an empty list when either is null. Stage one uses
 * configured selectors or a generic finder, while stage two is built only when
 * formDetails.stageTwo is present.
 */
package com.mivario.mobile.framework.js.injections

import core.assets.AssetsLoader
import core.auth.injection.BiometricInjection
import core.auth.injection.BiometricsStarterClient
import core.auth.injection.FormListenerInjection
import core.auth.injection.InstantBiometricInjection
import core.auth.injection.PersistentLoginInjection
import core.auth.injection.PresetInjection
import app.shared.framework.core.biometrics.BiometricsManager
import core.config.model.AlwaysPersistentLoginForm
import app.shared.framework.core.config.model.AppConfig
import core.config.model.AuthConfig
import app.shared.framework.core.config.model.ConditionalLoginForm
import app.shared.framework.core.config.model.CssConfig
import app.shared.framework.core.config.model.ElementSelector
import core.config.model.LoginFormDetails
import core.config.model.LoginState
import core.config.model.LoginStateScript
import app.shared.framework.core.config.model.ScriptConfig
import core.config.model.ScriptRunType
import app.shared.framework.core.data.login.LoginInfoRepository
import app.shared.framework.core.data.login.SessionStateRepository
import java.util.Locale

/**
 * An empty script source falls back to the generic login-state call, so a ConfigLoginState with a
 * blank script still produces a script to run.
 */
private fun configScriptOrDefault(script: LoginStateScript): String =
    if (script.source.isEmpty()) "FABuild.internal.login.genericLoginState();" else script.source

/**
 * Persistent covers always-persistent forms, and conditional forms whose persistent flag is true;
 * the biometric builders pass the negation of this as needsEncryption.
 */
internal fun AuthConfig.isPersistent() =
    this is AlwaysPersistentLoginForm || ((this is ConditionalLoginForm) && persistent)

class InjectionFactory(
    private val assetsLoader: AssetsLoader,
    private val sessionStateRepository: SessionStateRepository,
    private val loginInfoRepository: LoginInfoRepository,
    private val biometricsManager: BiometricsManager,
    private val biometricsStarterClient: BiometricsStarterClient
) : IInjectionFactory {

    // Both lists are read on each generateFileJsAndCssInjections call, so they must be set before
    // it; the setters replace their contents and never append.
    private val jsFileNames = ArrayList<String>()
    private val cssFileNames = ArrayList<String>()

    // Clearing first means a second call replaces the earlier names; duplicates within one call
    // are kept and each yields its own injection.
    override fun setJsFileNames(names: List<String>) {
        jsFileNames.clear()
        jsFileNames.addAll(names)
    }

    override fun setCssFileNames(names: List<String>) {
        cssFileNames.clear()
        cssFileNames.addAll(names)
    }

    // The three fixed asset scripts differ only in file and run type: the exported API runs
    // Continuous, while the base layer and default login-state layer run at Start.
    override fun generateJsExportedInjection(): JsInjection = JsInjectionTyped(
        assetsLoader.load("interface_exported_api.js"),
        JsInjection.RunType.Continuous
    )

    override fun generateBaseJsLoginLayerInjection(): JsInjection = JsInjectionTyped(
        assetsLoader.load("interface.js"),
        JsInjection.RunType.Start
    )

    override fun generateDefaultLoginStateLayerInjection(): JsInjection = JsInjectionTyped(
        assetsLoader.load("interface_login_state.js"),
        JsInjection.RunType.Start
    )

    // JS files come first in the result, then CSS files, each group in the order its names were
    // set; empty lists give an empty result.
    override fun generateFileJsAndCssInjections(): List<JsInjection> {
        fun generateJsFileInjection(fileName: String) =
            assetsLoader.load(fileName).let { JsInjectionTyped(it, JsInjection.RunType.Start) }

        // The id is built from the lowercased bare file name, so "styles/Theme.css" and
        // "other/theme.min.css" both give "theme", share one id, and only the first to run is
        // inserted.
        fun generateCssFileInjection(fileName: String) =
            assetsLoader.load(fileName).let { generateCssJsInjection(removePathAndExtension(fileName), it) }

        return jsFileNames.map(::generateJsFileInjection) + cssFileNames.map(::generateCssFileInjection)
    }

    // The <style> is added only if it hasn't been added before.
    private fun generateCssJsInjection(fileName: String, content: String): JsInjection {
        // For example, "theme" gives the id "NorleNor-added-CSS-theme". An empty name gives
        // the bare "NorleNor-added-CSS", so every injection built with an empty name shares
        // one id, and the querySelector guard adds only the first of them.
        val id = "NorleNor-added-CSS${fileName.formatWithDash()}"

        // toJsString makes the CSS a proper JS literal, so quotes and newlines in it cannot break
        // the script; the style is appended to the document's root element, and nothing happens if
        // there is none.
        return JsInjectionTyped(
            """
            if (!document.querySelector('#$id')) {
                var style = document.createElement('style');
                style.type = 'text/css';
                style.setAttribute('id', '$id');
                style.innerHTML = ${content.toJsString()};
                var firstElementChild = document.firstElementChild;
                if(firstElementChild){
                    firstElementChild.appendChild(style);
                }
            }
        """, JsInjection.RunType.Continuous
        )
    }

    // Unlike generateBiometricScript, this does not check biometricEnabled; it needs only auth and
    // formDetails. Both stage-two arguments are null when stageTwo is absent, and a partly filled
    // stage-one selector set makes the build throw IllegalArgumentException.
    override fun generateInstantBiometricScript(requestCode: Int, config: AppConfig): JsInjection =
        config.auth?.let {
            it.formDetails?.let { formDetails ->
                InstantBiometricInjection(
                    requestCode = requestCode,
                    starterClient = biometricsStarterClient,
                    stageOneFormDetectionScript = getStageOneFormDetectionScript(formDetails),
                    stageTwoFormDetectionScript = getStageTwoFormDetectionScript(formDetails),
                    stageOneFormSubmissionScript = getStageOneFormSubmissionScript(
                        formDetails
                    ),
                    stageTwoFormSubmissionScript = getStageTwoFormSubmissionScript(
                        formDetails
                    ),
                    loginInfoRepository = loginInfoRepository,
                    biometricsManager = biometricsManager,
                    needsEncryption = !it.isPersistent()
                )
            }
        } ?: JsInjectionNever

    // takeIf turns a false biometricEnabled into null, so the elvis returns JsInjectionNever for a
    // null auth, a null formDetails or disabled biometrics alike.
    override fun generateBiometricScript(sectionIndex: Int, config: AppConfig): JsInjection =
        config.auth?.let { auth ->
            auth.formDetails?.let { formDetails ->
                formDetails.biometricEnabled.takeIf { enabled -> enabled }?.let {
                    BiometricInjection(
                        sectionIndex = sectionIndex,
                        stageOneFormDetectionScript = getStageOneFormDetectionScript(formDetails),
                        stageTwoFormDetectionScript = getStageTwoFormDetectionScript(formDetails),
                        stageOneFormSubmissionScript = getStageOneFormSubmissionScript(
                            formDetails
                        ),
                        stageTwoFormSubmissionScript = getStageTwoFormSubmissionScript(
                            formDetails
                        ),
                        loginInfoRepository = loginInfoRepository,
                        biometricsManager = biometricsManager,
                        needsEncryption = !auth.isPersistent()
                    )
                }
            }
        } ?: JsInjectionNever

    // Yields one PersistentLoginInjection for stage one and a second for stage two when stageTwo
    // is set; missing auth, missing formDetails or non-persistent auth give an empty list.
    override fun generateMultiStepPersistentLoginInjection(config: AppConfig): List<JsInjection> {

        val auth = config.auth
        val formDetails = auth?.formDetails
        return if (auth != null && formDetails != null) {
            if (auth.isPersistent()) {

                mutableListOf<JsInjection>().apply {

                    val stageOneFormDetectionScript = getStageOneFormDetectionScript(formDetails)
                    val stageOneFormSubmissionScript = getStageOneFormSubmissionScript(formDetails)

                    add(
                        PersistentLoginInjection(
                            stageOneFormDetectionScript,
                            stageOneFormSubmissionScript,
                            loginInfoRepository
                        )
                    )

                    val stageTwo = formDetails.stageTwo
                    val stageTwoFormDetectionScript =
                        stageTwo?.let { getStageTwoFormDetectionScript(formDetails) }
                    val stageTwoFormSubmissionScript =
                        stageTwo?.let { getStageTwoFormSubmissionScript(formDetails) }
                    // Both scripts are built only when stageTwo is set; the null checks also
                    // narrow their types so they can be passed to the constructor.
                    if (stageTwo != null && (stageTwoFormDetectionScript != null) && (stageTwoFormSubmissionScript != null)) {
                        add(
                            PersistentLoginInjection(
                                stageTwoFormDetectionScript,
                                stageTwoFormSubmissionScript,
                                loginInfoRepository
                            )
                        )
                    }
                }
            } else {
                listOf()
            }
        } else {
            listOf()
        }

    }

    // The result always has two entries, stage one then stage two, and either may be
    // JsInjectionNever, so its size says nothing about what is enabled.
    override fun generateMultiStepLoginListenerInjections(config: AppConfig): List<JsInjection> =
        mutableListOf<JsInjection>().apply {
            add(
                generateStageOneLoginListenerInjection(
                    config.auth
                )
            )
            add(generateStageTwoLoginListenerInjection(config.auth))
        }

    // Needs presetEnabled; the username script itself is produced lazily by
    // getCredentialsPresetInjection.
    override fun generateMultiStepLoginPresetInjection(
        config: AppConfig
    ): JsInjection =
        config.auth?.formDetails?.let { formDetails ->
            formDetails.presetEnabled.takeIf { enabled -> enabled }?.let {
                PresetInjection(
                    getStageOneFormDetectionScript(formDetails),
                    getCredentialsPresetInjection(config, this)
                )
            }
        } ?: JsInjectionNever


    override fun generateLoginCheckScript(config: AppConfig) =
        generateLoginCheckScript(config, sessionStateRepository)

    // The parameter shadows the field, so the one-argument overload passes the field while other
    // callers may supply their own repository. A null auth or loginState gives JsInjectionNever;
    // the when has no else, so any new LoginState type must be handled here.
    override fun generateLoginCheckScript(
        config: AppConfig,
        sessionStateRepository: SessionStateRepository
    ): JsInjection {
        val state = config.auth?.loginState
        return when (state) {
            is LoginState.ConfigLoginState ->
                IsLoggedInInjection(
                    configScriptOrDefault(state.script),
                    sessionStateRepository
                )
            is LoginState.UrlLoginState -> IsLoggedInByUrlInjection(
                state.url.value,
                state.pattern.value,
                sessionStateRepository
            )
            null -> JsInjectionNever
        }
    }

    // HELPERS

    private fun configScriptToJsInjectionV2(configScript: ScriptConfig): JsInjection {
        return JsInjectionTyped(configScript.source.code, configScript.runType.toJsInjectionRunType())
    }

    // The when has no else branch, so a new ScriptRunType value will not compile until it is
    // mapped here.
    private fun ScriptRunType.toJsInjectionRunType() = when (this) {
        ScriptRunType.BEFORE_PAGE_LOADS -> JsInjection.RunType.Start
        ScriptRunType.AFTER_PAGE_LOADS -> JsInjection.RunType.End
        ScriptRunType.ON_PAGE_CHANGE -> JsInjection.RunType.Continuous
    }

    private fun String.formatWithDash() = if (isNotEmpty()) "-$this" else ""

    /**
     * Strips the folder path and the extension from a file name,
     * eg /folder1/computer_users_manual.css -> computer_users_manual
     */
    private fun removePathAndExtension(fileName: String): String {
        // Lowercasing comes first, so ids ignore case; splitting on "." keeps only the text before
        // the first dot, so "app.min.css" becomes "app", and a name with no slash or dot is
        // returned lowercased.
        return fileName.lowercase(Locale.ROOT).split("/").last().split(".").first()
    }


    // The delegate calls getCredentialsPresetScript each time script is read, not when the
    // injection is built, so a username stored later is still picked up. With preset disabled this
    // gives a single-shot with an empty script.
    private fun getCredentialsPresetInjection(config: AppConfig, factory: InjectionFactory) =
        config.auth?.formDetails?.takeIf { it.presetEnabled }?.let {
            JsInjectionSingleShot(
                object : ScriptSourceDelegate {
                    override val script: String
                        get() = factory.getCredentialsPresetScript()
                }
            )
        } ?: JsInjectionSingleShot("")

    // Backslashes are doubled before quotes are escaped; in the other order the backslash added
    // before a quote would be doubled too, leaving the quote bare. For example a\b'c becomes
    // a\\b\'c. An empty username gives an empty script.
    private fun getCredentialsPresetScript() = StringBuilder().apply {
        if (loginInfoRepository.username.isNotEmpty()) {
            val username = loginInfoRepository.username.replace("\\", "\\\\").escapeSingleQuotes()
            append("window.FABuild.internal.fillUsernameInLoginForm('$username');")
            append("\n")
        }
    }.toString()


    // The local value holds the LoginFormDetails returned by takeIf, and JsInjectionNever is
    // returned when auth, formDetails or stageOneEnabled is missing.
    private fun generateStageOneLoginListenerInjection(auth: AuthConfig?): JsInjection {
        val isStageOneInjectionEnabled = auth?.formDetails?.takeIf { it.stageOneEnabled } ?: return JsInjectionNever
        return FormListenerInjection(
            listenToForm = getStageOneFormDetectionScript(isStageOneInjectionEnabled),
            onDidSubmitLogin = stageOneSubmitListener()
        )
    }

    private fun stageOneSubmitListener() =
        JsInjectionSingleShot("window.FABuild.internal.addLoginSubmitListener()")

    // Without stageOne the generic finder searches the page. A partial selector set throws
    // IllegalArgumentException, which escapes from every public builder that calls this. A null
    // login becomes JS null through toJsString.
    private fun getStageOneFormDetectionScript(formDetails: LoginFormDetails): String {
        val stageOneLoginForm = formDetails.stageOne

        return if (stageOneLoginForm == null) {
            "window.FABuild.internal.findLoginElements();"
        } else {
            val messageForPartialConfig =
                "Config has partial selectors for the first stage login. Form, submit button, login/password/both are required."

            // The form and the password are required, plus the submit button or the login field
            if (stageOneLoginForm.form.isNotEmpty() &&
                (stageOneLoginForm.submitButton.isNotEmpty() || !stageOneLoginForm.login.isNullOrEmpty()) &&
                stageOneLoginForm.password.isNotEmpty()
            ) {
                """
            window.FABuild.internal.findLoginElementsFromSelectors(${stageOneLoginForm.form.toJsString()}, ${stageOneLoginForm.submitButton.toJsString()}, ${stageOneLoginForm.login.toJsString()}, ${stageOneLoginForm.password.toJsString()})
        """.trimIndent()
            } else throw IllegalArgumentException(messageForPartialConfig)
        }
    }

    // formDetails is not read; every stage-one submission is the same
    // getAutoSubmitCredentialsInjection result built from loginInfoRepository.
    private fun getStageOneFormSubmissionScript(formDetails: LoginFormDetails) =
        getAutoSubmitCredentialsInjection(loginInfoRepository)

    // Depends only on stageTwo being present, with no enabled flag as in stage one; the !! holds
    // because the detection script is null only when stageTwo is.
    private fun generateStageTwoLoginListenerInjection(auth: AuthConfig?): JsInjection {
        val isStageTwoInjectionEnabled = auth?.formDetails?.takeIf { it.stageTwo != null }
        return if (isStageTwoInjectionEnabled != null) {

            FormListenerInjection(
                listenToForm = getStageTwoFormDetectionScript(
                    isStageTwoInjectionEnabled
                )!!,
                onDidSubmitLogin = stageTwoSubmitListener()
            )
        } else {
            JsInjectionNever
        }
    }

    private fun stageTwoSubmitListener() = JsInjectionSingleShot(
        "window.FABuild.internal.addLoginSubmitListener()"
    )


    // Stage two passes null for the submit button, so only its form, login and password selectors
    // are used.
    private fun getStageTwoFormDetectionScript(formDetails: LoginFormDetails): String? =
        formDetails.stageTwo?.let {
            """
                window.FABuild.internal.findLoginElementsFromSelectors(${it.form.toJsString()}, null, ${it.login.toJsString()}, ${it.password.toJsString()})
            """.trimIndent()
        }

    private fun getStageTwoFormSubmissionScript(
        formDetails: LoginFormDetails
    ): JsInjectionSingleShot? {
        val stageTwoConfigs = formDetails.stageTwo
        return if (stageTwoConfigs != null) {
            getAutoSubmitCredentialsInjection(loginInfoRepository)
        } else {
            null
        }
    }

    // All rules are joined into one style block; selector h1 with style color:red gives "h1
    // {color:red}". The empty file name gives the bare id, so on a page only the first such block
    // is inserted, even if a later call carries different rules.
    override fun convertToInjectionV2(css: List<CssConfig>): JsInjection {
        return generateCssJsInjection(
            fileName = "",
            content = css.joinToString(separator = " ") { "${it.selector} {${it.style}}" }
        )
    }
    override fun convertToInjectionsV2(scripts: List<ScriptConfig>): List<JsInjection> {
        return scripts.map(::configScriptToJsInjectionV2)
    }
    // Hides each matching element with an important display:none, re-run Continuous. With a
    // subSelector the element is hidden only if that descendant exists; with a pattern the
    // element's or sub's innerHTML must contain it as a whole word, ignoring case; with neither
    // every match is hidden.
    private fun selectorToJsInjectionV2(selector: ElementSelector): JsInjection {
        val source = StringBuilder()
            .apply {
                append("var elems = document.querySelectorAll('${selector.selector.escapeSingleQuotes()}');")
                append("elems.forEach(function(elem) {")
                if (selector.subSelector.isEmpty()) {
                    if (selector.pattern.isEmpty()) {
                        append("if (true) {")
                    } else {
                        append("if (/\\b${selector.pattern}\\b/i.test(elem.innerHTML)) {")
                    }
                } else {
                    append("var sub = elem.querySelector('${selector.subSelector.escapeSingleQuotes()}');")
                    if (selector.pattern.isEmpty()) {
                        append("if (!!sub) {")
                    } else {
                        append("if (!!sub && /\\b${selector.pattern}\\b/i.test(sub.innerHTML)) {")
                    }
                }
                // This closes both the if block and the forEach callback opened above, whichever
                // branch was taken.
                append("elem.style.setProperty('display', 'none', 'important'); }})")
            }.toString()

        return JsInjectionTyped(source, JsInjection.RunType.Continuous)
    }

// One injection per selector, in the same order.
override fun convertSelectorsToJsInjectionV2(selectors: List<ElementSelector>): List<JsInjection> = selectors
    .map(::selectorToJsInjectionV2)

}
