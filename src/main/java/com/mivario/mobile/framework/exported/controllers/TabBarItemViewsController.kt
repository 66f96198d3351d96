package com.mivario.mobile.framework.exported.controllers

import android.widget.ImageView
import android.widget.TextView

/**
 * Icon, title and badge are all typed non-null.
 */
interface TabBarItemViewsController
{
    /**
     * Returns the icon image view for the tab bar item
     */
    val icon: ImageView

    /**
     * Returns the title text view for the tab bar item
     */
    val title: TextView

    /**
     * Returns the badge view for the tab bar item
     */
    val badge: TextView
}
