package com.mivario.mobile.framework.exported.delegates

/**
 * Allows any external element (that can listen on `OnRefreshListener`)
 * to notify the section that a swipe refresh has been requested from them.
 */
interface SwipeRefreshListener {
  /**
   * Called when the section should refresh itself.
   */
  fun onRefresh()
}
