/*
 * Keeps request interceptors in the order they were added and asks them in that order. The first
 * non-null response is returned, and the rest are not asked.
 */
package framework.internal.core.base.handlers

import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import com.mivario.mobile.framework.interceptors.RequestInterceptor

/**
 * An ordered set of request interceptors; the first one that answers a request wins.
 */
interface InterceptorTome {
    fun add(interceptor: RequestInterceptor)
    fun addAll(interceptors: List<RequestInterceptor>)
    fun getAll(): List<RequestInterceptor>
    fun clear()
    fun intercept(request: WebResourceRequest): WebResourceResponse?
}

class DefaultInterceptorTome : InterceptorTome {
    private val interceptors = mutableListOf<RequestInterceptor>()

    override fun add(interceptor: RequestInterceptor) {
        interceptors.add(interceptor)
    }

    override fun addAll(interceptors: List<RequestInterceptor>) {
        this.interceptors.addAll(interceptors)
    }

    /**
     * Returns a copy, so callers and intercept iterate a snapshot that a later add or clear does
     * not change.
     */
    override fun getAll(): List<RequestInterceptor> = interceptors.toList()

    override fun clear() {
        interceptors.clear()
    }

    /**
     * Null when the list is empty or every interceptor returned null. An interceptor added twice
     * is asked twice.
     */
    override fun intercept(request: WebResourceRequest): WebResourceResponse? =
        getAll().firstNotNullOfOrNull { it.intercept(request) }
}
