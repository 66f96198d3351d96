package com.mivario.acceleraqa.utils

/**
 * Class to handle requests timeouts.
 * Once the page load, a check will be run to see if website was loaded after 5 sec
 * If not, we will redo the request 2 more times, if fail again, itll show an error popup
 */
interface HttpRequestTimeOutHandler {
    fun startHttpTimeOutCountDown(url: String)
    fun stopHttpTimeOutCountDown()
}
