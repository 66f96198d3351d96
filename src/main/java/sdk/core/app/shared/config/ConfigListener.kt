package sdk.core.app.shared.config

import app.shared.framework.core.data.ConfigChangeListener

/**
 * The host app's listener of new configs; the framework binds one that only logs them.
 */
interface ConfigListener : ConfigChangeListener
