package sdk.core.app.shared.data

import android.view.View
import com.mivario.mobile.framework.exported.controllers.NativeViewProvider

/**
 * The host's provider of native views for native:// URLs.
 */
class NativeViewRepository {
    private var provider: NativeViewProvider? = null

    fun setProvider(provider: NativeViewProvider) {
        this.provider = provider
    }

    fun getView(sectionId: Int, url: String): View? = provider?.getView(sectionId, url)
}
