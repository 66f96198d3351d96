package app.shared.framework.core.data

import app.shared.framework.core.AppUtils
import com.mivario.mobile.framework.exported.listeners.CartValueListener

/**
 * The cart count read from the pages. A change asks the refresh listeners to refresh the other
 * sections, so they show the same cart.
 */
class CartRepository {
    private val refreshListeners = mutableListOf<ConfigRefreshListener>()
    var cartValueListener: CartValueListener? = null

    var cartCount: Int = 0
        set(value) {
            if (field != value) {
                field = value
                cartValueListener?.onValueChange(value)
                AppUtils.forEachListener(refreshListeners) { it.onRefreshRequested(value) }
            }
        }

    fun addRefreshListener(listener: ConfigRefreshListener) {
        refreshListeners.add(listener)
    }

    fun reset() {
        refreshListeners.clear()
        cartCount = 0
    }
}
