package com.mivario.mobile.framework.exported.controllers

import android.view.ViewGroup

/**
 * The container view together with one views controller per tab bar item.
 */
interface TabBarViewsController
{
    /**
     * Returns the tab bar container view
     */
    val tabBar: ViewGroup

    /**
     * Returns a list of the tab bar items
     */
    val tabBarItems: List<TabBarItemViewsController>
}
