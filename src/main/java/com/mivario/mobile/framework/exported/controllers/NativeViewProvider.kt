/*
 * Supplies a native view for a section id and url, or returns null.
 */
package com.mivario.mobile.framework.exported.controllers

import android.view.View

interface NativeViewProvider
{
    fun getView(sectionId: Int, url: String): View?
}
