package com.mivario.mobile.framework.section.elements.ui.navbar.buttons

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.view.children

/**
 * Basic FrameLayout for state-changing navbar buttons - the parent layout sets its width to wrap_content
 * and the originally requested layout params (width and height) are passed, centered, onto the first child
 * and onto children added later. Only one child at a time is recommended.
 */
class MultiStateFrameLayout : FrameLayout {
    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int,
    ) : super(context, attrs, defStyleAttr)

    constructor(context: Context, attrs: AttributeSet) : this(context, attrs, 0)
    constructor(context: Context) : this(context, null, 0)

    /**
     * This is captured only on the first setLayoutParams call; later params never replace it.
     */
    private var childLayoutParams: LayoutParams? = null

    override fun addView(child: View) {
        super.addView(child)
        // Views added before the first setLayoutParams call keep their own params.
        childLayoutParams?.let { child.layoutParams = it }
    }

    override fun setLayoutParams(params: ViewGroup.LayoutParams) {
        if (childLayoutParams == null) {
            childLayoutParams = LayoutParams(params.width, params.height, Gravity.CENTER)
        }
        // -2 is ViewGroup.LayoutParams.WRAP_CONTENT; the requested width was already copied into
        // childLayoutParams.
        params.width = -2
        super.setLayoutParams(params)

        // Only the first child is updated here, while later children get the params through
        // addView.
        children.firstOrNull()?.layoutParams = childLayoutParams
    }
}
