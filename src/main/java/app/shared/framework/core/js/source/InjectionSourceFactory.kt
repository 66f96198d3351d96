package app.shared.framework.core.js.source

import app.shared.framework.core.config.model.AppConfig
import app.shared.framework.core.data.CartRepository
import com.mivario.mobile.framework.js.injections.CartCounterInjection
import com.mivario.mobile.framework.js.injections.IInjectionFactory
import com.mivario.mobile.framework.js.injections.IInjectionSource
import com.mivario.mobile.framework.js.injections.InjectionLibrary
import com.mivario.mobile.framework.js.injections.JsInjection

/**
 * Builds the screen-wide injection sources: the config's scripts, CSS, hidden elements and cart
 * counter; the login layers and login features (the biometric login is per section, added by the
 * screen); the exported page API and the host's JS and CSS files. The login source follows the
 * config the config source was last built from.
 */
class InjectionSourceFactory(private val injectionFactory: IInjectionFactory, private val cartRepository: CartRepository) {
    private var config = AppConfig()

    fun createConfigSource(config: AppConfig): IInjectionSource {
        this.config = config
        return source(
            injectionFactory.convertToInjectionsV2(config.scripts) +
                listOfNotNull(config.css.takeIf { it.isNotEmpty() }?.let(injectionFactory::convertToInjectionV2)) +
                injectionFactory.convertSelectorsToJsInjectionV2(config.selectors) +
                listOfNotNull(config.cartCounterSelector.takeIf { it.isNotEmpty() }?.let { CartCounterInjection(it, cartRepository) })
        )
    }

    fun createLoginSource(): IInjectionSource = source(
        listOf(
            injectionFactory.generateBaseJsLoginLayerInjection(),
            injectionFactory.generateDefaultLoginStateLayerInjection(),
            injectionFactory.generateLoginCheckScript(config),
            injectionFactory.generateMultiStepLoginPresetInjection(config),
        ) + injectionFactory.generateMultiStepLoginListenerInjections(config) +
            injectionFactory.generateMultiStepPersistentLoginInjection(config)
    )

    fun createCoreSource(): IInjectionSource =
        source(listOf(injectionFactory.generateJsExportedInjection()) + injectionFactory.generateFileJsAndCssInjections())

    private fun source(injections: List<JsInjection>) = InjectionLibrary.InjectionTome().apply { addAll(injections) }
}
