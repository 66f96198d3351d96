package com.mivario.mobile.framework.exported.views.navbars.titles

/**
 * Common interface of all navbar titles that are available to everyone.
 */
interface IPublicNavbarTitle
