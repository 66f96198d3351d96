package com.mivario.mobile.framework.exported.listeners

/**
 * Interface used to notify when a navbar button has been clicked.
 */
interface OnNavbarButtonClickListener {
    /**
     * Callback executed when a navbar button has been clicked.
     *
     * @param buttonId the corresponding Button ID.
     */
    fun onClicked(buttonId: String?)
}
