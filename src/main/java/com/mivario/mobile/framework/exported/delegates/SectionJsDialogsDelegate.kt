package com.mivario.mobile.framework.exported.delegates

import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.WebView

/**
 * Class that is used to handle a Javascript dialog call instead of the Section.
 *
 * All methods have a default implementation that will return `false` to not over-ride anything,
 * allowing to only over-ride one or two and leave others to the Section.
 */
open class SectionJsDialogsDelegate {
  /**
   * Callback that is called when the page requests a Javascript alert.
   *
   * Application core MUST **always** eventually call either
   * [JsResult.confirm] or [JsResult.cancel] when handling the dialog.
   *
   * @param view  current Web section View
   * @param url   URL of the page that requested the dialog
   * @param message  Javascript message
   * @param result  callback object, use to let the JS code proceed
   * @return          true if handled here, false to handle by Section
   * @see JsResult to see explanation on how to use it
   */
  open fun shouldOverrideJsAlert(
    view: WebView?, url: String?,
    message: String?,
    result: JsResult
  ): Boolean {
    // Returning false hands the alert to the Section, which then owns the result. An override that
    // returns true takes over that duty and must confirm or cancel the result itself, or the
    // page's script keeps waiting.
    return false
  }

  /**
   * Callback that is called when the page requests a Javascript confirm dialog.
   *
   * Application core MUST **always** eventually call either
   * [JsResult.confirm] or [JsResult.cancel] when handling the dialog.
   *
   * @param view  current Web section View
   * @param url   URL of the page that requested the dialog
   * @param message  Javascript message
   * @param result  callback object, use to let the JS code proceed
   * @return          true if handled here, false to handle by Section
   * @see JsResult to see explanation on how to use it
   */
  open fun shouldOverrideJsConfirm(
    view: WebView?, url: String?,
    message: String?,
    result: JsResult
  ): Boolean {
    // Same contract as the alert: when returning false, leave the result alone, since the Section
    // will confirm or cancel it.
    return false
  }

  /**
   * Callback that is called when the page requests a Javascript prompt dialog.
   *
   * Application core MUST **always** eventually call either
   * [JsPromptResult.confirm] or [JsPromptResult.cancel] when handling the dialog.
   *
   * @param view  current Web section View
   * @param url   URL of the page that requested the dialog
   * @param message  Javascript message
   * @param defaultValue   default value for the input
   * @param result  callback object, use to let the JS code proceed
   * @return          true if handled here, false to handle by Section
   * @see JsResult to see explanation on how to use it
   */
  open fun shouldOverrideJsPrompt(
    view: WebView?, url: String?,
    message: String?,
    defaultValue: String?,
    result: JsPromptResult
  ): Boolean {
    // An override that returns true must settle the result itself, passing any typed text through
    // JsPromptResult.confirm.
    return false
  }
}
