package com.mivario.mobile.framework.exported.controllers

import android.view.ViewGroup

/**
 * Both button containers are typed non-null, so they are always returned.
 */
interface NavbarViewController
{
    /**
     * Returns the view group that wraps the left hand buttons in the navbar.
     */
    val navBarLeftButtonsContainer: ViewGroup

    /**
     * Returns the view group that wraps the right hand buttons in the navbar.
     */
    val navBarRightButtonsContainer: ViewGroup
}
