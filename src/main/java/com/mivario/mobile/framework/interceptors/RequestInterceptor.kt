/*
 * Defines one hook that may supply a WebResourceResponse for a WebResourceRequest.
 */
package com.mivario.mobile.framework.interceptors

import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse

interface RequestInterceptor {
    fun intercept(request: WebResourceRequest): WebResourceResponse?
}
