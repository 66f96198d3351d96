package app.shared.framework.core.data

import app.shared.framework.core.AppUtils
import com.mivario.mobile.framework.exported.controllers.CartController
import com.mivario.mobile.framework.exported.listeners.CartValueListener

/**
 * The cart count read from the pages. A change asks the refresh listeners to refresh the other
 * sections, so they show the same cart. It is the host's CartController.
 */
class CartRepository : CartController {
    private val refreshListeners = mutableListOf<ConfigRefreshListener>()
    private var cartValueListener: CartValueListener? = null

    override var cartValue: Int
        get() = cartCount
        set(value) {
            cartCount = value
        }

    override fun setCartValueListener(listener: CartValueListener?) {
        cartValueListener = listener
    }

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
