package com.mivario.mobile.framework.exported.delegates

/**
 * Delegate that is used by Section to decide if file download should be started immediately
 * or a decision should be obtained from another entity.
 */
interface FileDownloadDelegate {
  /**
   * This callback should be used to decide if a file should be downloaded by the Section
   * or if the download is handled elsewhere.
   *
   * @param url url of the resource to be downloaded
   * @param userAgent web page's user agent
   * @param contentDisposition - Content-Disposition header associated with this download
   * @param mimeType - MIME type of this data as reported by server
   * @param contentLength - content length reported by server
   * @return false to let the Section download the file, true if it is handled elsewhere
   */
  fun shouldOverrideFileDownload(
    url: String,
    userAgent: String,
    contentDisposition: String,
    mimeType: String,
    contentLength: Long
  ): Boolean
}
