package app.shared.framework.core.config.model

import com.google.gson.JsonObject
import core.config.model.AuthConfig
import core.config.model.LoginCheck
import core.config.model.LoginFormDetails
import core.config.model.LoginState
import core.config.model.ScriptRunType

/**
 * The app config, read from JSON whose keys are the member names. Every member has a default, so
 * a key left out of the JSON keeps it. cartCounterSelector finds the pages' cart badge, whose
 * number is the cart count.
 */
class AppConfig(
    val sections: List<SectionConfig> = emptyList(),
    val sectionTiers: SectionTiers = SectionTiers(),
    val style: ConfigStyle = ConfigStyle(),
    val auth: AuthConfig? = null,
    val scripts: List<ScriptConfig> = emptyList(),
    val css: List<CssConfig> = emptyList(),
    val selectors: List<ElementSelector> = emptyList(),
    val customValues: JsonObject? = null,
    val cartCounterSelector: String = "",
)

/**
 * One web section: its tab title, start URL and the URL patterns (whole-URL regexes) of the deep
 * links it opens.
 */
class SectionConfig(
    val title: String = "",
    val url: String = "",
    val deepLinks: List<String> = emptyList(),
)

/**
 * The default section, and the section indices preloaded tier after tier.
 */
class SectionTiers(
    val defaultSectionIndex: Int = 0,
    val tierSectionIndices: List<List<Int>> = listOf(listOf(0)),
)

/**
 * Tab bar colours, as #RRGGBB or #AARRGGBB.
 */
class ConfigStyle(
    val tabBarColor: String = "#FFFFFF",
    val tabTextColor: String = "#757575",
    val selectedTabTextColor: String = "#1565C0",
)

/**
 * A login section is shown before the content; logging out returns to it. With persistent set,
 * the stored credentials log the user in again.
 */
class ConditionalLoginForm(
    val persistent: Boolean = false,
    loginCheck: LoginCheck = LoginCheck(),
    formDetails: LoginFormDetails? = null,
    loginState: LoginState? = null,
) : AuthConfig(loginCheck, formDetails, loginState)

class CssConfig(val selector: String = "", val style: String = "")

class ElementSelector(val selector: String = "", val subSelector: String = "", val pattern: String = "")

class ScriptConfig(val source: ScriptSource = ScriptSource(), val runType: ScriptRunType = ScriptRunType.AFTER_PAGE_LOADS)

class ScriptSource(val code: String = "")
