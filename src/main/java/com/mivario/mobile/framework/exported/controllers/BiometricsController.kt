/*
 * Declares biometric authentication control: callers register a listener and a delegate, start or
 * cancel authentication for the active section, and can query isBiometricsPossible.
 */
package com.mivario.mobile.framework.exported.controllers

import com.mivario.mobile.framework.exported.delegates.BiometricsDelegate
import com.mivario.mobile.framework.exported.listeners.BiometricsEventListener

interface BiometricsController {
    fun setBiometricsListener(listener: BiometricsEventListener)
    fun setBiometricsDelegate(biometricsDelegate: BiometricsDelegate)
    fun startBiometricAuthInActiveSection()
    fun cancelBiometricAuth()
    val isBiometricsPossible: Boolean
}
