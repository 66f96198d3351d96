package com.mivario.mobile.support.network.delegate

/**
 * Callers pass a section index and receive the progress value to display.
 */
interface SectionProgressDelegate {
    /**
     * Use this function to override the section progress to show.
     */
    @Suppress("unused")
    fun shouldOverrideSectionProgressToShow(index: Int): Int
}
