/*
 * Wraps a caller-supplied view in a full-screen dialog that cannot be cancelled, with a tinted
 * background and a coloured status bar. onCreate closes copies that have no view, onCreateView
 * styles the window and detaches the view from any old parent before returning it, and
 * setTransparent does the window styling.
 */
package com.mivario.mobile.support.network

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.FrameLayout
import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import com.mivario.mobile.framework.R

/**
 * Shows a view passed in from outside rather than one inflated here. The fragment manager makes
 * it again after a rotation without that view; such a copy closes, and the new screen shows its
 * own.
 */
class NoNetworkDialog(private val customView: View? = null) : DialogFragment() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The state-loss variant avoids the exception a plain dismiss throws once state has been
        // saved.
        if (customView == null) dismissAllowingStateLoss()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Called here because requestFeature must come before the window's content is set.
        setTransparent(this, Color.TRANSPARENT)
        // Back press and outside touches do not close it; hideDialog does.
        isCancelable = false
        customView?.prepare()
        return customView
    }

    /**
     * A View can have only one parent, so the reused view is taken out of its previous one before
     * the dialog adds it.
     */
    private fun View.prepare() {
        (parent as? ViewGroup)?.run {
            removeView(this@prepare)
        }
    }

    private fun setTransparent(
        dialogFragment: DialogFragment,
        @ColorInt colorStatusBar: Int
    ) {
        // Nothing is styled when the fragment has no dialog.
        val dialog = dialogFragment.dialog ?: return
        dialog.window?.apply {
            requestFeature(Window.FEATURE_NO_TITLE)
            val layout = FrameLayout(context)
            layout.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            layout.clipToPadding = false
            // An empty match-parent FrameLayout becomes the content at this point, after the
            // no-title request.
            setContentView(layout)
            setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(context, R.color.disabled_transparent)))
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            attributes = attributes?.apply {
                gravity
            }

            setTitle(null)
            // The caller passes Color.TRANSPARENT, so the tinted background shows behind the
            // status bar.
            statusBarColor = colorStatusBar
        }
    }

    companion object {
        const val TAG = "NoNetworkDialog"
    }
}
