/*
 * Tracks connectivity. The status starts from the active network's info, then follows the
 * default-network callback's availability and loss events. Each update is posted to the main
 * thread, and registered callbacks are told only when the status actually changes.
 */
package app.shared.framework.core.data

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.os.Handler
import android.os.Looper
import app.shared.framework.core.AppUtils

/**
 * The network status, from the system's default network. Callbacks run on the main thread.
 */
class LoginSessionPolicy(context: Context) {

    enum class ConnectionStatus { UNKNOWN, NO_CONNECTION, CONNECTED }

    interface NetworkStatusCallback {
        fun onStatusChanged(status: ConnectionStatus)
    }

    private val callbacks = mutableListOf<NetworkStatusCallback>()
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Stays UNKNOWN when there is no active network at construction, until a network event
     * arrives.
     */
    var status: ConnectionStatus = ConnectionStatus.UNKNOWN
        private set

    init {
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
        @Suppress("DEPRECATION")
        connectivity.activeNetworkInfo?.let {
            status = if (it.isConnected) ConnectionStatus.CONNECTED else ConnectionStatus.NO_CONNECTION
        }
        connectivity.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) = update(ConnectionStatus.CONNECTED)

            override fun onLost(network: Network) = update(ConnectionStatus.NO_CONNECTION)
        })
    }

    fun addCallback(callback: NetworkStatusCallback) {
        callbacks.add(callback)
    }

    private fun update(newStatus: ConnectionStatus) {
        // The status check and the listener calls run on the main thread. A repeated status, such
        // as two onAvailable calls in a row, notifies nobody.
        mainHandler.post {
            if (newStatus != status) {
                status = newStatus
                AppUtils.forEachListener(callbacks) { it.onStatusChanged(newStatus) }
            }
        }
    }
}
