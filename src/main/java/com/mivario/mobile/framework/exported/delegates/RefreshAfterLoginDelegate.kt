package com.mivario.mobile.framework.exported.delegates

/**
 * For situations when reloading of a section is done by parent and not by Section
 */
interface RefreshAfterLoginDelegate {
  /**
   * Called when URL should be refreshed
   */
  fun refresh()
}
