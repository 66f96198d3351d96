package com.mivario.mobile.framework.section.listeners

/**
 * Listeners for clicks on section titles. Listeners can be registered via [WebSectionController.setTitleClickListener()]
 */
interface OnSectionTitleClickListener {
    /**
     * This has no default body, so every implementation must handle the click.
     */
    fun onTitleClick()
}
