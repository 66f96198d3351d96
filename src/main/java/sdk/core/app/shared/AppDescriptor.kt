package sdk.core.app.shared

import app.shared.framework.core.AppUtils
import sdk.core.app.shared.config.ConfigListener

/**
 * Who the host app is: its package and version, and the listener of its config.
 */
class AppDescriptor(
    val configListener: ConfigListener,
    val packageName: String,
    val appDetail: AppUtils.AppDetail,
)
