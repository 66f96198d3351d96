package com.mivario.mobile.framework.exported.delegates

import android.view.View

/**
 * This delegate is made for controlling whether to show or hide a particular visual component
 * when the Section's load progress goes up or down. This can be an image/progress bar or even
 * a simple view...If a more detailed control or animation is needed, it is recommended to
 * extend it and over-ride the two base methods.
 */
open class SectionProgressVisibilityDelegate {
  /**
   * will reset visibility to [android.view.View.GONE]
   *
   * @param progressView view that should be shown/hidden
   */
  open fun onProgressShouldBeHidden(progressView: View) {
    // GONE rather than INVISIBLE, so the hidden view also gives up its layout space.
    progressView.visibility = View.GONE
  }

  /**
   * will set visibility to [android.view.View.VISIBLE]
   *
   * @param progressView view that should be shown/hidden
   */
  open fun onProgressShouldBeShown(progressView: View) {
    // Plain toggle with no animation; override both methods together so showing and hiding stay
    // paired.
    progressView.visibility = View.VISIBLE
  }
}
