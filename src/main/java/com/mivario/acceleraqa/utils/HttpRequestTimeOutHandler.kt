package com.mivario.acceleraqa.utils

import com.mivario.acceleraqa.MainActivity

/**
 * Class to handle requests timeouts.
 * Once the page load, a check will be run to see if website was loaded after 5 sec
 * If not, we will redo the request 2 more times, if fail again, itll show an error popup
 */
interface HttpRequestTimeOutHandler {
    fun startHttpTimeOutCountDown(url: String)
    fun stopHttpTimeOutCountDown()

    /**
     * There is one shared handler, built from the MainActivity passed to the first getInstance
     * call. Later arguments are ignored.
     */
    companion object :
        com.mivario.acceleraqa.utils.SingletonHolder<HttpRequestTimeOutHandler, MainActivity>({
            HttpRequestTimeOutHandlerImpl(it)
        })
}
