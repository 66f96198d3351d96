package com.mivario.mobile.framework.exported.delegates

/** Allows the application core to decide, based on the URL what action must be taken.  */
interface SectionUrlDelegate {
    /**
     * Web section will call this method with the URL that will be loaded.
     *
     * @param url     URL that will be loaded if the method returns `false` (or not
     * implemented)
     * @return `true` if the Section should abort the URL loading
     */
    fun shouldOverrideUrl(url: String): Boolean
}
