/*
 * Creates a NetworkScreenImplementer for this activity and view and applies the optional block to
 * its wrapper target.
 */
package com.mivario.mobile.support.network

import android.view.View
import com.mivario.mobile.support.ext.MainScreenActivityExtended

fun MainScreenActivityExtended.networkScreenImplementer(
    view: View,
    block: NoNetworkDialogWrapper.() -> Unit = {}
) = NetworkScreenImplementer(this, view).apply { target.block() }
