package com.mivario.mobile.framework.exported.data

/**
 * An enumeration of possible page loading failure reasons.
 */
enum class PageLoadingError {
  /**
   * Page failed to load due to network failure.
   */
  NO_NETWORK,

  /**
   * Other rare or unknown issues.
   */
  OTHER
}
