/*
 * Declares builders of JsInjection objects for login state, biometric prompts, file-based CSS and
 * JS, exported functions and multi-step login, plus converters from config models into injections.
 * The file-name setters take lists that the parameterless generateFileJsAndCssInjections has no
 * other way to receive, so they are meant to be called before it.
 */
package com.mivario.mobile.framework.js.injections

import app.shared.framework.core.config.model.AppConfig
import app.shared.framework.core.config.model.CssConfig
import app.shared.framework.core.config.model.ElementSelector
import app.shared.framework.core.config.model.ScriptConfig
import app.shared.framework.core.data.login.SessionStateRepository

interface IInjectionFactory {
    fun setCssFileNames(names: List<String>)

    fun setJsFileNames(names: List<String>)

    fun generateDefaultLoginStateLayerInjection(): JsInjection
    fun generateBaseJsLoginLayerInjection(): JsInjection

    fun generateBiometricScript(sectionIndex: Int, configRepository: AppConfig): JsInjection

    fun generateInstantBiometricScript(
        token: Int, configRepository: AppConfig
    ): JsInjection

    fun generateFileJsAndCssInjections(): List<JsInjection>

    fun generateLoginCheckScript(configRepository: AppConfig): JsInjection

    /**
     * Overload that also takes a SessionStateRepository as the preset state.
     */
    fun generateLoginCheckScript(
        configRepository: AppConfig, presetState: SessionStateRepository
    ): JsInjection

    fun generateJsExportedInjection(): JsInjection

    fun generateMultiStepLoginPresetInjection(configRepository: AppConfig): JsInjection

    fun generateMultiStepLoginListenerInjections(configRepository: AppConfig): List<JsInjection>

    fun generateMultiStepPersistentLoginInjection(configRepository: AppConfig): List<JsInjection>

    fun convertToInjectionsV2(scripts: List<ScriptConfig>): List<JsInjection>

    /**
     * Unlike the script and selector converters, the whole CssConfig list yields a single
     * injection.
     */
    fun convertToInjectionV2(css: List<CssConfig>): JsInjection

    fun convertSelectorsToJsInjectionV2(selectors: List<ElementSelector>): List<JsInjection>
}
