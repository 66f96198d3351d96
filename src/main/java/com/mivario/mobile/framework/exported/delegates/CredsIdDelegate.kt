package com.mivario.mobile.framework.exported.delegates

/**
 * Entity that supplies the credentials id to a section.
 */
interface CredsIdDelegate {
  /**
   * Use to get credsId.
   * @return credsId
   */
  fun getCredsId(): String?
}
