package com.mivario.mobile.framework.exported.listeners

import com.mivario.mobile.framework.exported.controllers.FullScreenBrowserController

/**
 * Used to notify user about any event related to the full screen browser.
 */
interface FullScreenBrowserListener {
  /**
   * Notifies user that browser delegate was attached to an opened full screen browser.
   * Provides embedded browser controller.
   *
   * @param controller controller associated with opened full screen browser
   */
  fun onBrowserOpen(controller: FullScreenBrowserController) {}

  /**
   * Called when full screen browser has been removed.
   * The entity that implements this interface should now detach anything related to it.
   */
  fun onBrowserClosed() {}

  /**
   * Called when page in the full screen browser started loading.
   * @param url URL loaded
   */
  fun onStarted(url: String) {}

  /**
   * Called when page in the full screen browser is finished loading.
   * @param url URL loaded
   */
  fun onFinished(url: String) {}
}
