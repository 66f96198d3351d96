package app.shared.framework.core.data

/**
 * Told when the other sections are asked to refresh; source is the cart count that asked for it.
 */
interface ConfigRefreshListener {
    fun onRefreshRequested(source: Int)
    fun onRefreshCompleted(source: Int)
}
