package com.mivario.mobile.framework.exported.listeners

/**
 * An entity that implements this listener can be notified on navigation events that
 * happen in the section management component. For example, when switching to the
 * section that was already selected.
 */
abstract class SectionNavigationListener {
    /**
     * Called when user attempted to switch to the same section that is already selected.
     *
     * @param sectionIndex     index of the section that was previously and still
     * is selected.
     */
    open fun onSameSectionSelected(sectionIndex: Int) {}

    /**
     * Called when user selected to switch to another section (by clicking button).
     *
     * @param sectionIndex Index of the section to switch to
     */
    open fun onSectionSelected(sectionIndex: Int) {}
}
