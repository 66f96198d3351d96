package com.mivario.mobile.framework.exported.listeners

/**
 * Entity that will handle different events related to biometrics popups/views if they are shown.
 */
interface BiometricsEventListener {
  /**
   * Called after user's fingerprint was successfully authenticated.
   */
  fun onSuccessfulAuthentication()
}
