package com.mivario.mobile.framework.exported.delegates

/**
 * Entity that will handle any section's request to display the fingerprint login UI.
 */
interface BiometricsDelegate {
  /**
   * Use to indicate whether biometrics should be called for the requested operation.
   * @return `true` to over-ride, `false` to proceed
   */
  fun shouldOverrideBiometricsRequest(): Boolean
}
