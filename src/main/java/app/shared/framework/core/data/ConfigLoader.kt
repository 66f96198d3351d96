/*
 * Parses a JSON object, given directly or read from a named asset, into AppConfig with Gson. It
 * picks the AuthConfig and LoginState subclasses from the JSON contents, then stores and
 * broadcasts the result on the main thread. Adding, removing and broadcasting to listeners all go
 * through onMainThread, so the listener list and the current config are touched only on the main
 * thread.
 */
package app.shared.framework.core.data

import android.os.Handler
import android.os.Looper
import app.shared.framework.core.AppUtils
import app.shared.framework.core.config.model.AppConfig
import app.shared.framework.core.config.model.ConditionalLoginForm
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializer
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonParser
import core.assets.AssetsLoader
import core.config.model.AlwaysPersistentLoginForm
import core.config.model.AuthConfig
import core.config.model.LoginState
import core.config.model.LoginStateScript

/**
 * Loads the app config and hands it to its listeners, always on the main thread. A listener added
 * after a load gets the current config at once.
 */
class ConfigLoader(private val assetsLoader: AssetsLoader) {

    private val listeners = mutableListOf<ConfigChangeListener>()
    private val mainHandler = Handler(Looper.getMainLooper())
    private var current: AppConfig? = null

    /**
     * The auth adapter picks the subclass from the "type" key. A missing or unknown type throws
     * JsonParseException, and that exception fails the whole load.
     */
    private val gson = GsonBuilder()
        .registerTypeAdapter(AuthConfig::class.java, JsonDeserializer { json, _, context ->
            when (val type = json.asJsonObject.get("type")?.asString) {
                "conditional" -> context.deserialize<AuthConfig>(json, ConditionalLoginForm::class.java)
                "always_persistent" -> context.deserialize<AuthConfig>(json, AlwaysPersistentLoginForm::class.java)
                else -> throw JsonParseException("Unknown auth type $type")
            }
        })
        .registerTypeAdapter(LoginState::class.java, JsonDeserializer { json, _, _ ->
            val state = json.asJsonObject
            // A LoginState with a "script" object becomes a script state, and a missing source
            // gives an empty script. Otherwise "url" and "pattern" must both be present. Their
            // regexes compile lazily on first use, so a bad pattern fails then, not at load.
            val script = state.getAsJsonObject("script")
            if (script != null) {
                LoginState.ConfigLoginState(LoginStateScript(script.get("source")?.asString ?: ""))
            } else {
                val url = state.get("url").asString
                val pattern = state.get("pattern").asString
                LoginState.UrlLoginState(lazy { Regex(url) }, lazy { Regex(pattern) })
            }
        })
        .create()

    fun load(json: JsonObject) {
        // Parsing happens on the calling thread, before the hop to the main thread.
        val config = gson.fromJson(json, AppConfig::class.java)
        onMainThread {
            current = config
            AppUtils.forEachListener(listeners) { it.onNewConfig(config) }
        }
    }

    /**
     * Reads the config from the asset of that name.
     */
    fun load(fileName: String) {
        load(JsonParser.parseString(assetsLoader.load(fileName)).asJsonObject)
    }

    fun addListener(listener: ConfigChangeListener) {
        onMainThread {
            listeners.add(listener)
            current?.let { listener.onNewConfig(it) }
        }
    }

    fun removeListener(listener: ConfigChangeListener) {
        onMainThread { listeners.remove(listener) }
    }

    private fun onMainThread(action: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) action() else mainHandler.post(action)
    }
}
