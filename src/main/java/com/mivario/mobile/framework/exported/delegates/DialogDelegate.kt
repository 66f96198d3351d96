package com.mivario.mobile.framework.exported.delegates

import com.mivario.mobile.framework.exported.controllers.BrowserDialogController

/**
 * Used to notify user about any event related to dialogs.
 */
interface DialogDelegate {
  /**
   * Notifies user that browser delegate was attached to an opened dialog.
   *
   * @param dialogController controller associated with opened dialog
   */
  fun onDialogOpen(dialogController: BrowserDialogController) {}

  /**
   * Called when dialog has been closed, so user should now detach anything related to it.
   */
  fun onDialogClosed() {}

  /**
   * Called when the page in the dialog started loading.
   * @param url URL loaded
   */
  fun onStarted(url: String) {}

  /**
   * Called when page in the dialog is finished loading.
   * @param url URL loaded
   */
  fun onFinished(url: String) {}
}
