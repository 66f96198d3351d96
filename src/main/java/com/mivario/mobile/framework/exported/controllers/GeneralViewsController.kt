package com.mivario.mobile.framework.exported.controllers

/**
 * Login section, sections and tab bar may each be null.
 */
interface GeneralViewsController
{
    /**
     * Returns the login views controllers
     */
    val loginSection: SectionViewsController?

    /**
     * Returns the current section views controllers
     */
    val sections: List<SectionViewsController>?

    /**
     * Returns the tab bar views controllers
     */
    val tabBar: TabBarViewsController?

    // Singleton that retrieves the controller
    companion object {
        // Must be assigned before getInstance is called; reading an unassigned lateinit throws.
        internal lateinit var _instance: GeneralViewsController

        fun getInstance(): GeneralViewsController {
            return _instance
        }
    }
}
