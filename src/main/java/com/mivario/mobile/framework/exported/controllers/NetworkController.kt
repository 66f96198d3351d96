/*
 * Passes connection status from the injected LoginSessionPolicy on to host listeners, converting
 * the internal ConnectionStatus into the exported NetworkStatus enum. The constructor registers a
 * single callback with the policy, and that callback sends each change to every listener in the
 * list. connectionState reads the policy's current status each time it is accessed. Listeners are
 * called in the order they were added, so one added twice is notified twice, and removeListener
 * removes only its first occurrence.
 */
package com.mivario.mobile.framework.exported.controllers

import app.shared.framework.core.AppUtils
import app.shared.framework.core.data.LoginSessionPolicy
import app.shared.framework.core.data.LoginSessionPolicy.ConnectionStatus

class NetworkController internal constructor(private val networkRepo: LoginSessionPolicy)
{
    companion object {
        private lateinit var instance: NetworkController

        fun get() = instance
    }

    init
    {
        instance = this
        networkRepo.addCallback(object : LoginSessionPolicy.NetworkStatusCallback {
            override fun onStatusChanged(status: ConnectionStatus) {
                AppUtils.forEachListener(listeners) { it.onStatusChanged(toExported(status)) }
            }
        })
    }

    private val listeners = arrayListOf<NetworkStatusListener>()

    /**
     * Add a new network status listener
     */
    fun addListener(listener: NetworkStatusListener) {
        listeners.add(listener)
    }

    /**
     * Get the current connection state
     */
    val connectionState: NetworkStatus
        get() = toExported(networkRepo.status)

    /**
     * Remove a new network status listener
     */
    fun removeListener(listener: NetworkStatusListener) {
        listeners.remove(listener)
    }

    // Converts the internal network status to the exported status
    internal fun toExported(status: ConnectionStatus): NetworkStatus
    {
        // The when covers every enum value, so adding a new ConnectionStatus value stops
        // compilation here until that value is mapped.
        return when (status) {
            ConnectionStatus.UNKNOWN -> NetworkStatus.UNKNOWN
            ConnectionStatus.NO_CONNECTION -> NetworkStatus.NO_CONNECTION
            ConnectionStatus.CONNECTED -> NetworkStatus.CONNECTED
        }
    }

    enum class NetworkStatus {
        UNKNOWN,
        NO_CONNECTION,
        CONNECTED
    }

    interface NetworkStatusListener {
        fun onStatusChanged(status: NetworkStatus)
    }
}
