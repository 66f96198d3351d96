/*
 * Backs GeneralViewsController with internal fields that module code fills in. The public getters
 * only read these fields and return null until they are set.
 */
package com.mivario.mobile.framework.exported.controllers

class GeneralViewsControllerImpl : GeneralViewsController
{
    internal var _login: SectionViewsController? = null
    internal var _sections: List<SectionViewsController>? = null
    internal var _tabbar: TabBarViewsController? = null

    override val loginSection: SectionViewsController?
        get() = _login

    override val sections: List<SectionViewsController>?
        get() = _sections

    override val tabBar: TabBarViewsController?
        get() = _tabbar
}
