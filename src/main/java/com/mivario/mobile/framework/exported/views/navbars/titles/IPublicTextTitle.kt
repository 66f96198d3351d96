package com.mivario.mobile.framework.exported.views.navbars.titles

/**
 * All public facing components for navbar titles should implement this interface.
 */
interface IPublicTextTitle : IPublicNavbarTitle {
    /** Shows whether the visible text is displayed in all uppercase  */
    val isUpperCase: Boolean

    /**
     * Change the "case mode" for the string displayed in the title:
     * `true` for all uppercase or `false` for normal
     *
     * @param upperCase `true` for all uppercase mode or `false` for plain text
     */
    fun setUpperCase(upperCase: Boolean)
}
