package com.mivario.mobile.framework.exported.controllers

import com.mivario.mobile.framework.exported.listeners.SectionNavigationListener

interface SectionNavigationController
{
    // Uses the same index space as switchToSection, which targets only sections that already
    // exist.
    val activeSectionIndex: Int

    /**
     * Switch to a different, already-created section.
     */
    fun switchToSection(index: Int)

    /**
     * Sets the section navigation listener
     */
    fun setListener(listener: SectionNavigationListener?)
}
