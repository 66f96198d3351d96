package com.mivario.mobile.framework.exported.delegates

import android.view.View
import android.webkit.WebChromeClient

/**
 * Delegate used to control what happens when Web section shows or hides
 * custom views.
 */
interface CustomViewDelegate {
  /**
   * Callback that is called when the WebView requests the display of a custom view.
   * Implement this to handle this event (e.g. change the visibility of your views,
   * occupy the full screen and more...)
   *
   * @param view view to be shown
   * @param callback used to communicate when the view should be hidden
   */
  fun onShowCustomView(view: View?, callback: WebChromeClient.CustomViewCallback?)

  /**
   * Callback that is called when the WebView requests the hiding of a custom view.
   * You should use the callback passed to [.onShowCustomView] to decide what is hidden.
   */
  fun onHideCustomView()
}
