package com.mivario.acceleraqa

import com.mivario.mobile.framework.section.WebSectionController
import com.mivario.mobile.support.network.getActiveController

/**
 * The section the user sees: the selected content section, or the login section before them.
 */
fun getActiveSection(activity: MainActivity): WebSectionController = activity.getActiveController()!!
