package com.mivario.mobile.framework.exported.controllers

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ListView
import androidx.drawerlayout.widget.DrawerLayout

/**
 * Only the two drawer ListViews are nullable. Every other view is typed non-null and always
 * returned.
 */
interface SectionViewsController
{
    /**
     * Returns the view that contains all custom content for the section
     */
    val webViewContainer: FrameLayout

    /**
     * Returns the web view that is being used to provide content for the section
     */
    val webView: WebView

    /**
     * Returns the section navigation views controller if the section has a navbar
     */
    val navbarViewController: NavbarViewController

    /**
     * Returns the left hand drawer ListView if available
     */
    val leftDrawerView: ListView?

    /**
     * Returns the right hand drawer ListView if available
     */
    val rightDrawerView: ListView?

    /**
     * Returns the top level view that holds the web view
     */
    val sectionContainer: ViewGroup

    /**
     * Returns the container of the section's navbar
     */
    val navBarContainer: ViewGroup

    /**
     * Returns the view that "looks" like the section's navbar
     */
    val navBar: ViewGroup

    /**
     * The drawer view that contains all custom content for the section
     */
    val drawer: DrawerLayout

    /**
     * Returns the bottom border view of the section's navbar
     */
    val navBarBottomBorder: View
}
